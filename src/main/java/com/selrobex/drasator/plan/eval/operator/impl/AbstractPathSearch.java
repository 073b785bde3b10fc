package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Value;

import java.util.function.Consumer;
import java.util.function.LongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class for breadth-first search variants that need to record paths.
 *
 */
abstract class AbstractPathSearch implements PathSearch, AutoCloseable {
    /**
     * The logger is named after the PathSearch interface, so every search variant logs under one
     * category.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(PathSearch.class);

    final long mStart;
    private int mDepth = 0;
    long mVisited = 0L;

    /**
     * Whether to only follow edges that keep paths shortest.
     */
    boolean mOnlyShortest;
    final LongFIFOQueue mQueue;
    final PathInfoMap mPathInfos;
    final int mStartVar;
    final int mEndVar;
    final int mMaxLength;
    private final LongFunction<CloseableIterator<Solution>> mGetNeighbors;

    private MappingDictionary mMappings = null;

    final CancelCheck mCancellable;

    AbstractPathSearch(long theStart,
                       int theStartVar,
                       int theEndVar,
                       int theMaxLength,
                       boolean theOnlyShortest,
                       LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                       PathInfoMap thePathInfos,
                       LongFIFOQueue theQueue,
                       CancelCheck theCancellable) {
        mStart = theStart;

        mStartVar = theStartVar;
        mEndVar = theEndVar;
        mOnlyShortest = theOnlyShortest;

        // negative max length, i.e. *, turns into Integer.MAX_VALUE
        mMaxLength = theMaxLength >= 0? theMaxLength : Integer.MAX_VALUE;

        mGetNeighbors = theGetNeighbors;
        mPathInfos = thePathInfos;

        mCancellable = theCancellable;

        // enqueue start node
        mQueue = theQueue;
        // Long.MAX_VALUE is the depth marker, and it is queued ahead of the start node. The first
        // node processed is therefore a marker, which raises mDepth to 1 before the start node is
        // expanded. As a result, a node's depth equals its path length in edges. With a max length
        // of 0, the first marker fails the mDepth < mMaxLength test and nothing is explored.
        mQueue.add(Long.MAX_VALUE);
        mQueue.add(theStart);
    }

    void setMappings(MappingDictionary theMappings) {
        mMappings = theMappings;
    }

    /**
     * Returns the bare id when no mappings are set or the id does not resolve, otherwise
     * "value(id)". It is used only for log output.
     */
    private String renderNode(long theNode) {
        String aId = String.valueOf(theNode);
        if (mMappings == null) {
            return aId;
        }
        Value aValue = mMappings.getValue(theNode);
        return aValue == null ? aId : aValue.toString() + "(" + aId + ")";
    }

    @Override
    public void close() {
        mPathInfos.close();
        mQueue.close();
    }

    PathInfoMap getPathInfoMap() {
        return mPathInfos;
    }

    LongFIFOQueue getQueue() {
        return mQueue;
    }

    protected Solution addEdgeToPathInfo(long node, PathInfo info, Solution edge, boolean firstVisit) {
        // The solution may be modified by addEdge().
        Solution result = mPathInfos.addEdge(node, info, edge);
        // The dictionary lookups in renderNode run only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Added edge from {} to {}", renderNode(edge.get(mStartVar)), renderNode(node));
        }
        return result;
    }

    /**
     * Returns the path info of the given node
     *
     * @param theNode The node to return the path for.
     *
     * @return The path info, or {@code null} if the node has not been found during the search
     */
    @Override
    public final PathInfo apply(final long theNode) {
        return mPathInfos.apply(theNode);
    }

    /**
     * When we encounter a marker wait (or for the marker at the front of the queue), we have two possible actions: (a) step to the
     * next depth, continuing the walk to the end or (b) clear the remaining queue and return false
     *
     * @return {@code true} if there is another level to search, {@code false} otherwise
     */
    private boolean onDepthMarker() {
        LOGGER.trace("Depth: {} Visited: {}", mDepth, mVisited);

        mCancellable.throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);

        // check if we are done
        if (continueAtNextDepth() && mDepth < mMaxLength) {
            // step to the next depth
            if (!mQueue.isEmpty()) {
                // A new marker goes behind every node already queued for the next level, so each
                // level is closed by exactly one marker. When the queue is empty, no marker is
                // added, and nothing remains to process.
                mDepth++;
                mQueue.add(Long.MAX_VALUE);
            }
            // else: once one direction run out of nodes to visit, stop
            return true;
        }
        else {
            // terminate early by clearing the queue
            mQueue.clear();
            // Clearing drops any nodes already queued for the next level, so none of them are
            // expanded.
            return false;
        }
    }

    /**
     * Process the node.
     * <p>
     * If the node is the 'Long.MAX_VALUE' marker we invoke {@link #onDepthMarker()} and return the result of that call.
     * </p>
     * <p>
     * Otherwise, we get the neighbors of the node and visit them if needed and determine if more iteration of the main loop is needed.
     * </p>
     *
     * @param source The long value of the node to be processed.
     * @param endEdgeConsumer The consumer to call with the end edge solution for the node
     *
     * @return {@code true} if more iteration of the main loop is needed
     */
    boolean processNode(long source, Consumer<Solution> endEdgeConsumer) {
        // Markers are counted as visits too.
        mVisited++;
        // alg. 3.2
        if (source == Long.MAX_VALUE) {
            // its a depth marker
            if (!onDepthMarker()) {
                return false;
            }
        }
        else {
            // get neighbors
            try (CloseableIterator<Solution> tuples = mGetNeighbors.apply(source)) {
                PathInfo info;
                boolean firstVisit;
                // alg. 3.2.1
                while (tuples.hasNext()) {
                    // E.g.: introduced by the depth iteration: E1'
                    final Solution edge = tuples.next();

                    // V1' <- neighbor node
                    long target = edge.get(mEndVar);

                    // alg. 3.2.1.1
                    // has the neighbor been visited already?
                    info = mPathInfos.apply(target);

                    firstVisit = info == null;
                    if (firstVisit) {
                        // BFS finds each node first at its smallest depth, so the depth stored on
                        // first discovery is its shortest distance.
                        info = new PathInfo(mDepth);
                    }

                    // alg. 3.2.1.2
                    // a shorter path, or has the user requested unbounded?
                    if (info.getDepth() != mDepth && mOnlyShortest) {
                        continue;
                    }

                    // Alg. 3.2.1.2.2: link the pair and store the link object E2
                    Solution copy = addEdgeToPathInfo(target, info, edge, firstVisit);

                    // alg. 3.2.1.3
                    // can we build a complete path?
                    if (arePathsNeeded(target)) {
                        // add the link to the path store (if the operator wants path hops)
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Path end {} found, end edge: {}",
                                         renderNode(target), copy);
                        }
                        // When addEdge returned the iterator's edge itself, a copy is passed
                        // instead, so the consumer never holds the edge object.
                        endEdgeConsumer.accept(copy == edge? edge.copy() : copy);

                        // Alg.3.2.1.3.3 / Alg.3.2.2.1.3: enqueue neighbor V1 if it is an unvisited, depth + 1 node and an intermediate
                        // node
                        if (firstVisit && target != mStart) {
                            mQueue.add(target);
                        }
                    }

                    // alg. 3.2.1.4 / alg.3.2.2.2
                    // enqueue neighbor V1 if it is an unvisited, depth + 1 node and not an intermediate node
                    else if (mDepth < mMaxLength && firstVisit && target != mStart) {
                        // At the maximum depth, neighbors still get path info but are not queued
                        // for expansion.
                        mQueue.add(target);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Control if the search will continue at the next level
     */
    abstract boolean continueAtNextDepth();

    /**
     * Tells if paths should be generated for the given endpoint.
     *
     * @param theEnd The node for which it is determined whether a path should be generated
     */
    abstract boolean arePathsNeeded(long theEnd);
}
