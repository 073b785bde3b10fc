package com.selrobex.common.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

public class GraphUtils {
    /**
     * Using breadth-first search, return true if all nodes of the graph can be reached from any of the graph's nodes.  An empty graph is trivially
     * connected.
     *
     * @param theGraph the input graph
     * @param <V>      the type of the vertices
     * @return true if the input graph has a path between all vertices.
     */
    public static <V> boolean isConnected(final Graph<V, ?> theGraph) {
        final Set<V> aVertices = theGraph.getVertices();

        if (aVertices.isEmpty()) {
            return true;
        }

        final Set<V> aVisited = Sets.newHashSet();
        Deque<V> aFrontier = Queues.newArrayDeque();

	    // The search starts from whichever vertex the set yields first.
	    aFrontier.add(aVertices.iterator().next());

        do {
            V aNode = aFrontier.remove();

            aVisited.add(aNode);

            // A vertex can be queued more than once before it is visited; the visited set keeps
            // the final count exact.
            for (V aAdjacent : theGraph.getAdjacentVertices(aNode)) {
                if (!aVisited.contains(aAdjacent)) {
                    aFrontier.add(aAdjacent);
                }
            }
        } while (!aFrontier.isEmpty());

        return aVisited.size() == aVertices.size();
    }

    public static <T> Set<Set<T>> getConnectedComponents(Graph<T, ?> theGraph) {
        Set<Set<T>> components = Sets.newHashSet();
        Set<T> visited = Sets.newHashSet();

        for (T node : theGraph.getVertices()) {
            // The add returns true only on first sight, so each vertex seeds at most one
            // component.
            if (visited.add(node)) {
                components.add(
                        getConnectedComponent(visited, node, Sets.newHashSet(), theGraph::getIncidentEdges)
                );
            }
        }

        return components;
    }

    /**
     * Edges are followed whichever way they point. Recursion depth grows with the longest chain of
     * newly reached vertices.
     */
    private static <V> Set<V> getConnectedComponent(Set<V> visited, V node, Set<V> component, Function<V, Iterable<? extends Edge<V, ?>>> getEdges) {
        component.add(node);

        for (Edge<V, ?> edge : getEdges.apply(node)) {
            V neighbor = edge.getOtherEnd(node);

            if (visited.add(neighbor)) {
                getConnectedComponent(visited, neighbor, component, getEdges);
            }
        }

        return component;
    }

    public static <V, E> List<V> topologicalSort(DirectedGraph<V, E> theG) {
        // Vertices are removed while sorting, so the work happens on a copy and the caller's graph
        // is untouched.
        final DirectedGraph<V, E> g = theG.copy();
        // This is the copy's cached root set, and it is changed in place below.
        Set<V> possibleNoIncoming = g.getRoots();
        List<V> sorted = new LinkedList<>();
        while (!possibleNoIncoming.isEmpty()) {
            // The null check covers candidates that were already removed from the copy.
            Set<V> noIncoming = possibleNoIncoming.stream().filter(n -> g.getIncomingEdges(n) == null || g.getIncomingEdges(n).isEmpty()).collect(Collectors.toSet());
            // Candidates remain but every one still has an incoming edge, which means a cycle, so
            // there is no order.
            if (noIncoming.isEmpty()) {
                return null;
            }

            possibleNoIncoming.removeAll(noIncoming);
            // A whole layer is appended at once; order within a layer follows set iteration.
            // Example: a->b, a->c, b->c gives [a], then [b] (c still has b->c), then [c].
            sorted.addAll(noIncoming);


            // Successors must be gathered before removeVertex, because removal drops the edges
            // that lead to them.
            noIncoming.stream().map(g::getAdjacentVertices).filter(Objects::nonNull).flatMap(Collection::stream).forEach(possibleNoIncoming::add);
            noIncoming.forEach(g::removeVertex);
        }

        if (sorted.size() < theG.getVertices().size()) {
            return null;
        }
        else {
            return sorted;
        }
    }

    /**
     * Return all the cycles in the graph, each as the set of the edges it consists of.
     *
     * @param theGraph the graph
     * @param theDistinctLabels whether to only include cycles with distinct labels
     * @param maxLength the maximum length of cycles to process
     * @param <V>      the type of the vertices
     * @param <E>      the type of the edges and their labels
     * @return the set of cycles, each given as the set of its edges
     */
    public static <V, E> Set<Set<Edge<V, E>>> getCycles(final Graph<V, E> theGraph, final boolean theDistinctLabels, final int maxLength) {
        return new CycleFinder<V, E>(theGraph, theDistinctLabels, maxLength).findAllCycles();
    }

    public static <V, E> Set<Edge<V, E>> getCycleEdges(Graph<V, E> theGraph, final boolean theDistinctLabels, final int maxLength) {
        return new CycleFinder<V, E>(theGraph, theDistinctLabels, maxLength).findAllCycleEdges();
    }

    /**
     * Takes a given graph and finds all (or a subset of) cycles in the graph.
     *
     * @param <V> The type of the vertices in the graph
     * @param <E> The type of the edges in the graph
     */
    public static class CycleFinder<V, E> {
        /**
         * The maximum length of cycle to look for
         */
        private final int mMaxCycleLength;

        /**
         * The graph being traversed
         */
        private final Graph<V, E> mGraph;

        /**
         * The already found cycles, or null if we are collecting only unique edges
         */
        private Set<Set<Edge<V, E>>> mCycles;

        /**
         * The unique cycle edges, or null if we are collecting all the cycles
         */
        private Set<Edge<V, E>> mCycleEdges;

        /**
         * Whether we should only return cycles that have distinct labels on each edge in the cycle
         */
        private final boolean mDistinctLabels;

        /**
         * The assert only fires with assertions enabled; maxLength must exceed 1.
         */
        public CycleFinder(final Graph<V, E> theGraph, final boolean theDistinctLabels, final int theMaxLength) {
            assert theMaxLength > 1;
            mGraph = theGraph;
            mDistinctLabels = theDistinctLabels;
            mMaxCycleLength = theMaxLength;
        }

        /**
         * Find and return all the cycles in the graph
         */
        public Set<Set<Edge<V, E>>> findAllCycles() {
            // The field left null selects what addCycle collects; each entry point resets both, so
            // one finder can serve both calls.
            mCycles = new HashSet<>();
            mCycleEdges = null;

            search();

            return mCycles;
        }

        /**
         * Find and return all the cycle edges for the graph
         */
        public Set<Edge<V, E>> findAllCycleEdges() {
            mCycles = null;
            // An identity set keeps edges that are equal but distinct objects apart.
            mCycleEdges = Sets.newIdentityHashSet();

            search();

            return mCycleEdges;
        }

        private void search() {
            for (V aNext : mGraph.getVertices()) {
                // Every edge seeds a path from each of its ends. A cycle reached from several
                // seeds has the same edge objects, so the set of cycles keeps it once.
                for (Edge<V, E> aEdge : mGraph.getIncidentEdges(aNext)) {
                    findCycle(new Path<>(aEdge));
                }
            }
        }

        /**
         * Register that we have found a cycle
         *
         * @param theCycle the path forming the cycle
         */
        private void addCycle(final Path<V, E> theCycle) {
            if (mCycleEdges == null) {
                mCycles.add(theCycle.mEdges);
            }
            else if (mCycles != null) {
                throw new RuntimeException("Unexpected state in CycleFinder");
            }
            else {
                mCycleEdges.addAll(theCycle.mEdges);
            }
        }

        /**
         * Paths are extended depth-first. The parent path is never changed, so sibling branches
         * start from the same state.
         */
        private void findCycle(final Path<V, E> thePath) {
            V end = thePath.getNext();

            // Edges are followed in either direction, so cycles ignore edge direction.
            for (Edge<V, E> nextEdge : mGraph.getIncidentEdges(end)) {
                if (!thePath.contains(nextEdge)) {
                    if (mDistinctLabels && thePath.getLabels().contains(nextEdge.getLabel())) {
                        continue;
                    }

                    // A reference comparison picks the far end of the edge. For a self-loop both
                    // ends are end.
                    V next = end == nextEdge.getEnd() ? nextEdge.getStart() : nextEdge.getEnd();

                    Path<V, E> newPath = thePath.extend(nextEdge, next);

                    if (newPath == null) {
                        // newPath is null if next is already on the path and the edge does not close a cycle
                        continue;
                    } else if (newPath.isCycle()) {
                        addCycle(newPath);
                    } else if (newPath.length() < mMaxCycleLength) {
                        findCycle(newPath);
                    }
                }
            }
        }


        /**
         * A representation of a path being traversed.
         *
         * @param <V>
         * @param <E>
         */
        static final class Path<V, E> {
            /**
             * The edges in the path
             */
            private final Set<Edge<V, E>> mEdges;

            /**
             * The start of the path
             */
            private final V mStart;

            /**
             * The next end visited
             */
            private V mNext;

            /**
             * The set of labels on the edges of the path.
             */
            private final Set<E> mLabels;

            /**
             * A flag indicating whether this is a cycle
             */
            private boolean mIsCycle = false;

            /**
             * The start is the edge's start even when the search reached it from its end.
             */
            public Path(final Edge<V, E> theEdge) {
                mEdges = Sets.newIdentityHashSet();
                mEdges.add(theEdge);
                mStart = theEdge.getStart();
                mNext = theEdge.getEnd();
                // The singleton label set is never modified, because extend copies labels into a
                // new set.
                mLabels = Collections.singleton(theEdge.getLabel());
            }

            public Path(final Set<Edge<V, E>> theEdges, final Set<E> theLabels, final V theStart, final V theNext, final boolean theCycle) {
                mEdges = theEdges;
                mLabels = theLabels;
                mIsCycle = theCycle;
                mStart = theStart;
                mNext = theNext;
            }

            private Set<E> getLabels() {
                return mLabels;
            }

            public V getNext() {
                return mNext;
            }

            /**
             * Return true if the path contains an edge starting or ending at the specified vertex
             *
             * @param theNext the node to check for
             * @return true if theNext is an end of an edge of the path, otherwise false
             */
            public boolean visited(final V theNext) {
                for (Edge<V, E> aEdge : mEdges) {
                    // Vertices are compared by reference, not equals.
                    if (theNext == aEdge.getEnd() || theNext == aEdge.getStart()) {
                        return true;
                    }
                }

                return false;
            }

            /**
             * Return true if this path contains the specified edge
             *
             * @param theEdge The edge to check membership for
             * @return    true if this path contains theEdge
             */
            public boolean contains(final Edge<V, E> theEdge) {
                return mEdges.contains(theEdge);
            }

            /**
             * Return true if this path is a cycle
             *
             * @return true if this path is a cycle
             */
            public boolean isCycle() {
                return mIsCycle;
            }

            /**
             * Return the length of the path
             *
             * @return The number of edges in the path
             */
            public int length() {
                return mEdges.size();
            }

            /**
             * Extend this path with the specified edge.  If the edge touches the start of the path, the extended path is a cycle.
             * Otherwise, if {@code next} is already on the path, the edge is dropped and null is returned.
             *
             * @param nextEdge The edge to add to this path
             * @param next     The new end of the path
             * @return the extended path, or null if the edge is dropped
             */
            public Path extend(final Edge<V, E> nextEdge, final V next) {
                // An edge touching the start closes a cycle, even though its far end is already on
                // the path.
                boolean cycle = nextEdge.getEnd() == mStart || nextEdge.getStart() == mStart;

                if (cycle || !visited(next)) {
                    // Fresh sets keep this path unchanged for the other branches of the search.
                    Set<Edge<V, E>> edges = Sets.newIdentityHashSet();
                    edges.addAll(mEdges);
                    edges.add(nextEdge);

                    Set<E> labels = new HashSet<>(mLabels);
                    labels.add(nextEdge.getLabel());

                    return new Path<V, E>(edges, labels, mStart, next, cycle);
                } else {
                    return null;
                }
            }
        }
    }
}
