package com.selrobex.common.graph;

import com.selrobex.common.base.Streams;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A basic implementation of a {@link DirectedGraph}.
 */
public class DirectedGraphImpl<V, E> extends AbstractGraph<V, E> implements DirectedGraph<V, E> {
    /**
     * The incoming edge index for the base graph
     */
    protected final Map<V, Collection<Edge<V, E>>> mInvVertexMap;
    /**
     * The set of roots for this graph.  This may be null if we haven't tried to
     * discover the roots, or after a modification made them stale.  They
     * can always be discovered again
     */
    protected Set<V> mRoots = null;

    /**
     * Create a DirectedGraphImpl
     */
    public DirectedGraphImpl() {
        // The roots start as an empty set rather than null, so addVertex and addEdge keep them
        // current and getRoots never has to run discovery.
        this(new HashMap<>(), new HashMap<>());
        //initialize the roots to an empty set so that we don't do
        //unnecessary discovery
        mRoots = new HashSet<>();
    }

    /**
     * Both maps are kept as given, not copied, and every vertex must have an entry in each. The
     * roots stay null, so the first getRoots call discovers them.
     */
    public DirectedGraphImpl(Map<V, Collection<Edge<V, E>>> vertexMap, Map<V, Collection<Edge<V, E>>> invVertexMap) {
        super(vertexMap);
        mInvVertexMap = invVertexMap;
    }

    @Override
    public DirectedGraphImpl<V, E> copy() {
        // Each edge collection is copied but the Edge objects are shared. Removing vertices or
        // edges from the copy leaves this graph unchanged, and the copy's roots start null.
        return new DirectedGraphImpl<>(copyVertexMap(getVertexMap()),
                copyVertexMap(mInvVertexMap));
    }

    private static <V, E> Map<V, Collection<Edge<V, E>>> copyVertexMap(final Map<V, Collection<Edge<V, E>>> theMap) {
        final HashMap<V, Collection<Edge<V, E>>> aCopy = new HashMap<>(theMap.size());

        theMap.forEach((k, v) -> {
            aCopy.put(k, Sets.newHashSet(v));
        });

        return aCopy;
    }

    @Override
    public boolean isDirected() {
        return true;
    }

    @Override
    public Edge<V, E> addEdge(E theLabel, V theStart, V theEnd) {
        Edge<V, E> aEdge;
        // The vertex check runs first, so findEdge is only called once theStart has an outgoing
        // collection. An edge with the same start, end and label (null matching null) is returned
        // as is and nothing is added.
        if (!getVertexMap().containsKey(theStart) || (null == (aEdge = findEdge(theStart, theEnd, theLabel)))) {
            aEdge = new EdgeImpl<>(theLabel, theStart, theEnd);
            // addVertex puts a new end vertex into the roots, and the removal below takes it out
            // again. For a self-loop the single vertex ends up as a non-root.
            addVertex(theStart);
            addVertex(theEnd);
            //add it to the list of outgoing links
            getOutgoingEdges(theStart).add(aEdge);
            //add the reverse edge
            getIncomingEdges(theEnd).add(aEdge);

            //the end vertex isn't a root anymore
            if (mRoots != null) {
                mRoots.remove(theEnd);
            }
        }

        return aEdge;
    }

    /**
     * Find the incident edges to the specified vertex
     */
    @Override
    public Iterable<Edge<V, E>> getIncidentEdges(V theVertex) {
        // Outgoing edges come first, then incoming ones, so a self-loop appears twice.
        return Iterables.concat(getOutgoingEdges(theVertex), getIncomingEdges(theVertex));
    }

    public Stream<Edge<V, E>> getIncidentEdgeStream(V theVertex) {
        return com.selrobex.common.base.Streams.concat(getOutgoingEdges(theVertex).stream(), getIncomingEdges(theVertex).stream());
    }

    @Override
    public Collection<Edge<V, E>> getIncomingEdges(V theVertex) {
        // This is the live collection, or null for a vertex not in the graph. Changing it changes
        // the graph.
        return mInvVertexMap.get(theVertex);
    }

    /**
     * Add the vertex, and return true if we weren't already present
     * in this graph
     */
    @Override
    public boolean addVertex(V theVertex) {
        // Both indexes get an empty set together, which keeps the rule that every vertex has an
        // outgoing and an incoming entry.
        if (!getVertexMap().containsKey(theVertex)) {
            getVertexMap().put(theVertex, new HashSet<>());
            mInvVertexMap.put(theVertex, new HashSet<>());
            //this is a new vertex, so put it in the roots
            if (mRoots != null) {
                mRoots.add(theVertex);
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Set<V> getAdjacentVertices(V theStart) {
        // Returns null for an unknown vertex and an empty set for a vertex with no outgoing edges.
        // Parallel edges to the same end count once.
        Collection<Edge<V, E>> tIncidentEdges = getOutgoingEdges(theStart);
        if (tIncidentEdges != null) {
            Set<V> tNeighbors = new HashSet<>();
            for (Edge<V, E> tIncident : tIncidentEdges) {
                tNeighbors.add(tIncident.getEnd());
            }
            return tNeighbors;
        }
        else {
            return null;
        }
    }

    @Override
    public Set<V> getAdjacentIncomingVertices(V theEnd) {
        Collection<Edge<V, E>> tIncidentEdges = getIncomingEdges(theEnd);
        if (tIncidentEdges != null) {
            Set<V> tNeighbors = new HashSet<>();
            for (Edge<V, E> tIncident : tIncidentEdges) {
                tNeighbors.add(tIncident.getStart());
            }
            return tNeighbors;
        }
        else {
            return null;
        }
    }

    /**
     * Remove the vertex and any connected edges from this graph.  Return true
     * if the vertex was present in the graph, otherwise return false
     */
    @Override
    public boolean removeVertex(V theVertex) {
        if (!getVertexMap().containsKey(theVertex)) {
            return false;
        }
        // The first pass also removes self-loops from this vertex's own outgoing set. Because of
        // that, the second pass never modifies the set it is iterating.
        for (Edge<V, E> tIncoming : getIncomingEdges(theVertex)) {
            //get the outgoing links for the other end of the incident edge
            Collection<Edge<V, E>> tOtherConnected = getOutgoingEdges(tIncoming.getStart());
            tOtherConnected.remove(tIncoming);
        }

        for (Edge<V, E> tOutbound : getOutgoingEdges(theVertex)) {
            //get the incoming links for the other end of the incident edge
            Collection<Edge<V, E>> tOtherConnected = getIncomingEdges(tOutbound.getEnd());
            tOtherConnected.remove(tOutbound);
        }

        mInvVertexMap.remove(theVertex);
        getVertexMap().remove(theVertex);
        //reset the roots since we've made a modification
        mRoots = null;
        return true;
    }

    /**
     * Remove the specified edge, return true if an edge was deleted, otherwise
     * return false
     */
    @Override
    public boolean removeEdge(Edge<V, E> theEdge) {
        // The non-short-circuit |= makes both indexes get updated even if the first removal finds
        // nothing.
        boolean tWasRemoved = getOutgoingEdges(theEdge.getStart()).remove(theEdge);
        tWasRemoved |= getIncomingEdges(theEdge.getEnd()).remove(theEdge);
        if (tWasRemoved) {
            // Dropping an edge can turn its end into a root, so the cache is cleared rather than
            // patched.
            mRoots = null;
        }
        return tWasRemoved;
    }

    /**
     * Return an edge from theStart to theEnd, or null if there is none.  If there
     * are several such edges, it is undefined which one will be returned
     */
    public Edge<V, E> findEdge(V theStart, V theEnd) {
        // Incident edges include incoming ones; the start check keeps only outgoing edges, and
        // self-loops.
        for (Edge<V, E> tIncident : getIncidentEdges(theStart)) {
            if (tIncident.getEnd().equals(theEnd) && tIncident.getStart().equals(theStart)) {
                return tIncident;
            }
        }
        return null;
    }

    /**
     * Return the roots of the graph, discovering them if needed
     */
    @Override
    public Set<V> getRoots() {
        // The cached set itself is returned, so a caller that changes it changes this graph's
        // roots until the next modification resets them.
        return (mRoots != null) ? mRoots : discoverRoots();
    }

    /**
     * Discover the roots of the graph
     */
    private Set<V> discoverRoots() {
        // Every vertex starts as a root and any vertex that ends an edge is dropped. Each edge is
        // seen from both of its ends, which is harmless.
        mRoots = new HashSet<>(getVertexMap().keySet());
        for (V tVertex : getVertexMap().keySet()) {
            Iterable<Edge<V, E>> tIncidentEdges = getIncidentEdges(tVertex);
            for (Edge<V, E> tEdge : tIncidentEdges) {
                mRoots.remove(tEdge.getEnd());
            }
        }
        return mRoots;
    }

    @Override
    public Collection<Edge<V, E>> getOutgoingEdges(V theVertex) {
        return getVertexMap().get(theVertex);
    }

    @Override
    public Edge<V, E> findEdge(V lStart, V lEnd, E label) {
        // Labels match when both are null or equal by equals.
        for (Edge<V, E> tIncident : getIncidentEdges(lStart)) {
            if (tIncident.getEnd().equals(lEnd) && tIncident.getStart().equals(lStart)
                    && ((label == null && tIncident.getLabel() == null)
                    || (label != null && label.equals(tIncident.getLabel())))) {
                return tIncident;
            }
        }

        return null;
    }
}
