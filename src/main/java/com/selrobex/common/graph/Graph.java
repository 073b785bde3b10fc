/*
 * Declares the operations shared by directed and undirected graphs. Vertices and labelled edges
 * are added and removed, edges are looked up by their ends and label, and neighbours are read per
 * vertex. addEdge creates missing end vertices, and removeVertex also drops every edge touching
 * the vertex.
 */
package com.selrobex.common.graph;

import java.util.Set;

/**
 * A graph of vertices connected by labelled {@link Edge edges}.
 */
public interface Graph<V, E> {

    /**
     * Returns whether the edges have a direction.
     */
    boolean isDirected();

    Set<V> getVertices();

    /**
     * Adds the vertex.
     *
     * @return whether it was not in the graph
     */
    boolean addVertex(V theVertex);

    /**
     * Removes the vertex and its edges.
     *
     * @return whether it was in the graph
     */
    boolean removeVertex(V theVertex);

    /**
     * Adds an edge, and its vertices if needed.
     *
     * @return the edge
     */
    Edge<V, E> addEdge(E theLabel, V theStart, V theEnd);

    /**
     * Removes the edge.
     *
     * @return whether it was in the graph
     */
    boolean removeEdge(Edge<V, E> theEdge);

    /**
     * Returns the edges of the vertex (in both directions).
     */
    Iterable<Edge<V, E>> getIncidentEdges(V theVertex);

    /**
     * Returns the vertices the vertex has an edge to, or {@code null} if it is not in the graph.
     */
    Set<V> getAdjacentVertices(V theVertex);

    /**
     * Returns an edge from the start to the end with the label, or {@code null}.
     */
    Edge<V, E> findEdge(V theStart, V theEnd, E theLabel);
}
