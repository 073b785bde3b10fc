/*
 * Keeps a graph as one map from each vertex to the collection of its edges. The subclass supplies
 * the map and decides how edges are stored, and it changes them through getVertexMap.
 */
package com.selrobex.common.graph;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base of the graphs kept as a map from each vertex to its edges.
 */
public abstract class AbstractGraph<V, E> implements Graph<V, E> {

    private final Map<V, Collection<Edge<V, E>>> mVertexMap;

    protected AbstractGraph(final Map<V, Collection<Edge<V, E>>> theVertexMap) {
        mVertexMap = theVertexMap;
    }

    protected Map<V, Collection<Edge<V, E>>> getVertexMap() {
        return mVertexMap;
    }

    @Override
    public Set<V> getVertices() {
        // The key set is a view backed by the map, so it reflects later additions and removals of
        // vertices.
        return mVertexMap.keySet();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + mVertexMap;
    }
}
