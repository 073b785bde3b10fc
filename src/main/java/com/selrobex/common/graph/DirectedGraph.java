/*
 * Adds direction to Graph: each vertex has separate outgoing and incoming edges, callers can ask
 * for incoming neighbours and roots, and a copy shares its vertex and edge objects with the
 * original.
 */
package com.selrobex.common.graph;

import java.util.Collection;
import java.util.Set;

/**
 * A {@link Graph} whose edges go from their start to their end.
 */
public interface DirectedGraph<V, E> extends Graph<V, E> {

    Collection<Edge<V, E>> getOutgoingEdges(V theVertex);

    Collection<Edge<V, E>> getIncomingEdges(V theVertex);

    /**
     * Returns the vertices that have an edge to the vertex, or {@code null} if it is not in the graph.
     */
    Set<V> getAdjacentIncomingVertices(V theVertex);

    /**
     * Returns the vertices without incoming edges.
     */
    Set<V> getRoots();

    /**
     * Returns a copy of the graph (sharing the vertices and edges).
     */
    DirectedGraph<V, E> copy();
}
