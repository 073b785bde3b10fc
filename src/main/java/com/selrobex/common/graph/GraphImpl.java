/*
 * Stores each undirected edge in the edge sets of both its ends, in a HashMap from vertex to
 * HashSet of edges. addEdge reuses an edge with the same label joining the same two vertices in
 * either direction. getIncidentEdges hands out the live set that addEdge fills. removeVertex and
 * removeEdge clean both ends so the two sets stay in step.
 */
package com.selrobex.common.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An undirected {@link Graph}: each edge is kept with both of its vertices.
 */
public class GraphImpl<V, E> extends AbstractGraph<V, E> {

    public GraphImpl() {
        super(new HashMap<>());
    }

    @Override
    public boolean isDirected() {
        return false;
    }

    @Override
    public boolean addVertex(final V theVertex) {
        if (getVertexMap().containsKey(theVertex)) {
            return false;
        }
        getVertexMap().put(theVertex, new HashSet<>());
        return true;
    }

    @Override
    public boolean removeVertex(final V theVertex) {
        // Removing the entry first means that a loop edge, whose other end is this same vertex,
        // finds no set below and is skipped by the null check.
        final Collection<Edge<V, E>> aEdges = getVertexMap().remove(theVertex);
        if (aEdges == null) {
            return false;
        }
        for (Edge<V, E> aEdge : aEdges) {
            final Collection<Edge<V, E>> aOther = getVertexMap().get(aEdge.getOtherEnd(theVertex));
            if (aOther != null) {
                aOther.remove(aEdge);
            }
        }
        return true;
    }

    @Override
    public Edge<V, E> addEdge(final E theLabel, final V theStart, final V theEnd) {
        // Example: after addEdge(x, a, b), a call to addEdge(x, b, a) finds the first edge and
        // returns it without adding anything.
        Edge<V, E> aEdge = getVertexMap().containsKey(theStart) ? findEdge(theStart, theEnd, theLabel) : null;
        if (aEdge == null) {
            aEdge = new EdgeImpl<>(theLabel, theStart, theEnd);
            addVertex(theStart);
            addVertex(theEnd);
            // For a loop edge both calls reach the same set, so the edge is stored once.
            getIncidentEdges(theStart).add(aEdge);
            getIncidentEdges(theEnd).add(aEdge);
        }
        return aEdge;
    }

    @Override
    public boolean removeEdge(final Edge<V, E> theEdge) {
        // Removal uses EdgeImpl equality, which compares start and end in order; the result is
        // true if either end's set held the edge.
        boolean aRemoved = false;
        final Collection<Edge<V, E>> aStartEdges = getVertexMap().get(theEdge.getStart());
        if (aStartEdges != null) {
            aRemoved = aStartEdges.remove(theEdge);
        }
        final Collection<Edge<V, E>> aEndEdges = getVertexMap().get(theEdge.getEnd());
        if (aEndEdges != null) {
            aRemoved |= aEndEdges.remove(theEdge);
        }
        return aRemoved;
    }

    @Override
    public Collection<Edge<V, E>> getIncidentEdges(final V theVertex) {
        // Returns the live set of the vertex, or null if the vertex is absent; changing the set
        // changes the graph.
        return getVertexMap().get(theVertex);
    }

    @Override
    public Set<V> getAdjacentVertices(final V theVertex) {
        final Collection<Edge<V, E>> aEdges = getIncidentEdges(theVertex);
        if (aEdges == null) {
            return null;
        }
        final Set<V> aResult = new HashSet<>();
        for (Edge<V, E> aEdge : aEdges) {
            aResult.add(aEdge.getOtherEnd(theVertex));
        }
        return aResult;
    }

    @Override
    public Edge<V, E> findEdge(final V theStart, final V theEnd, final E theLabel) {
        final Collection<Edge<V, E>> aEdges = getIncidentEdges(theStart);
        if (aEdges != null) {
            for (Edge<V, E> aEdge : aEdges) {
                // Matches the stored edge in either orientation, comparing vertices with equals.
                if (Objects.equals(aEdge.getLabel(), theLabel)
                    && (aEdge.getStart().equals(theStart) && aEdge.getEnd().equals(theEnd)
                        || aEdge.getStart().equals(theEnd) && aEdge.getEnd().equals(theStart))) {
                    return aEdge;
                }
            }
        }
        return null;
    }
}
