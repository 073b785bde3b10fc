/*
 * Keeps PathInfo records in memory, keyed by long node ids in an HPPC primitive hash map, so
 * lookups box nothing. addEdge adds a copy of each edge to the node's PathInfo and registers that
 * PathInfo in the map when its first edge arrives. apply returns null for nodes that were never
 * registered, and reset empties the map for reuse.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongObjectHashMap;
import com.carrotsearch.hppc.LongObjectMap;
import com.carrotsearch.hppc.procedures.LongObjectProcedure;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.BiConsumer;

public final class MemoryPathInfoMap implements PathInfoMap {

    private final LongObjectMap<PathInfo> mPathInfos;

    public MemoryPathInfoMap() {
        mPathInfos = new LongObjectHashMap<>();
    }

    public MemoryPathInfoMap(int theCapacity) {
        mPathInfos = new LongObjectHashMap<>(theCapacity);
    }

    @Override
    public void put(long theNode, PathInfo thePathInfo) {
        mPathInfos.put(theNode, thePathInfo);
    }

    @Override
    public PathInfo apply(long theNode) {
        return mPathInfos.get(theNode);
    }

    /**
     * Everything lives on the heap, so closing has nothing to release.
     */
    @Override
    public void close() {}

    @Override
    public void reset() {
        mPathInfos.clear();
    }

    @Override
    public Solution addEdge(long theNode, PathInfo thePathInfo, Solution theEdge) {
        // Checked before the edge is added: a PathInfo with no edges has not been put yet, so its
        // first edge is what registers it.
        boolean aNew = thePathInfo.getEdges().isEmpty();
        Solution aCopy = theEdge.copy();
        thePathInfo.addEdge(aCopy);

        if (aNew) {
            put(theNode, thePathInfo);
        }

        return aCopy;
    }

    static PathInfoMapFactory factory() {
        return MemoryPathInfoMap::new;
    }

    public long[] nodes() {
        // Returns the current keys as a new array, in the map's iteration order.
        return mPathInfos.keys().toArray();
    }

    public int size() {
        return mPathInfos.size();
    }

    public void forEach(BiConsumer<Long, PathInfo> theConsumer) {
        // Adapts the BiConsumer to HPPC's procedure; each key is boxed to a Long on the way.
        mPathInfos.forEach((LongObjectProcedure<PathInfo>) theConsumer::accept);
    }
}
