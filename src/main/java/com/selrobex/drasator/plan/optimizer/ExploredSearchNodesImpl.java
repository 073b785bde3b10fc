package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.carrotsearch.hppc.IntObjectMap;

/**
 * Uses an int-keyed hash map to represent explored search nodes, the keys of the map are the
 * hashcodes of the search nodes.
 */
class ExploredSearchNodesImpl implements ExploredSearchNodes {
    /** Map of hashcode => node */
    private final IntObjectMap<BranchAndBoundSearchNode> mCache;
    /** The maximum size of the explored map */
    private long mMaxSize = Long.MAX_VALUE;

    /** The number of filter scopes we've enumerated in the search */
    private final int mFilterCount;
    /** A node we will not apply filters on */
    private BranchAndBoundSearchNode mBestUnfilteredNode;
    /** The size of mCache recorded by markSize() */
    private long mMark = 0;

    /**
     * The expected size only sets the map's initial capacity.
     */
    ExploredSearchNodesImpl(final int theExpectedSize, final int theFilterCount) {
        mCache = new IntObjectHashMap<>(theExpectedSize);
        mFilterCount = theFilterCount;
    }

    @Override
    public void enforceSizeLimit(final long theLimit) {
        mMaxSize = theLimit;
    }

    @Override
    public long size() {
        return mCache.size();
    }

    @Override
    public BranchAndBoundSearchNode add(BranchAndBoundSearchNode theNewNode) {
        // At the limit, new nodes are not stored and the argument itself is returned.
        if (size() >= mMaxSize) {
            return theNewNode;
        }

        // Keys are hash codes only, so a different node with the same hash code counts as already
        // explored and is not stored.
        BranchAndBoundSearchNode aOld = mCache.get(theNewNode.hashCode());
        if (aOld != null) {
            return theNewNode;
        }

        // The key is absent here, so put returns null. As a result, add returns null only when it
        // stores the node.
        return mCache.put(theNewNode.hashCode(), theNewNode);
    }

    @Override
    public void clear() {
        // The mark is reset too, since it referred to the cleared contents.
        mCache.clear();
        mMark = 0;
    }

    @Override
    public BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode) {
        return mCache.get(theNode.hashCode());
    }

    @Override
    public void markSize() {
        mMark = size();
    }

    @Override
    public long getMark() {
        return mMark;
    }

    @Override
    public int getFilterCount() {
        return mFilterCount;
    }

    @Override
    public BranchAndBoundSearchNode getBestUnfilteredNode() {
        return mBestUnfilteredNode;
    }

    @Override
    public void setBestUnfilteredNode(BranchAndBoundSearchNode theNode) {
        mBestUnfilteredNode = theNode;
    }
}
