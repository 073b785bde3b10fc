/*
 * Enumerates paths to a given end node by walking edges backwards toward the start, one
 * depth-first branch at a time. A lookup gives each node its depth and the edges that arrive
 * there, and mStartVar reads an edge's source node. The current path is a stack of edges plus a
 * set of its nodes, and each untried alternative edge becomes a Fork on a stack. computeNext pops
 * the latest fork, cuts the path back to that fork's node and continues from there. Paths that
 * close a cycle or exceed the length limit are dropped, and each returned array lists edges from
 * the start side to the end.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.LongFunction;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Queues;

class AllPathsIterator extends AbstractIterator<Solution[]> {

    private final long mStart;
    private final long mEnd;

    private final int mStartVar;

    private final LongFunction<PathInfo> mGetPathInfo;

    private final Deque<Solution> mPath = Queues.newArrayDeque();

    private final LongSet mPathNodes = new LongHashSet(64);

    private final int mLengthLimit;
    private final Deque<Fork> mForks = Queues.newArrayDeque();

    AllPathsIterator(final long theEnd,
                     final long theStart,
                     final int theStartVar,
                     final LongFunction<PathInfo> theGetPathInfo,
                     final Solution theLastEdge,
                     final int theMaxLength) {
        assert theGetPathInfo.apply(theEnd) != null;
        mStart = theStart;
        mEnd = theEnd;
        mStartVar = theStartVar;
        mGetPathInfo = theGetPathInfo;
        mLengthLimit = theMaxLength;
        // The first fork makes the given last edge the only edge into the end node.
        mForks.push(new Fork(theEnd, theLastEdge));
        mPathNodes.add(mEnd);
    }

    /**
     * Computes the next item in the stream. When there are no more items, return {@link #endOfData} and
     * null for a useless value.
     *
     * @return the next element of the stream
     */
    @Override
    protected Solution[] computeNext() {
        Solution[] path;
        Fork fork;

        do {
            // poll takes from the head where push adds, so forks are handled last in, first out.
            fork = mForks.poll();
            if (fork == null) {
                return endOfData();
            }

            path = pathForFork(fork);
        }
        while (path == null);

        return path;
    }

    private Solution[] pathForFork(final Fork fork) {
        long lastInPath;
        Solution edge = null;
        List<Solution> edges;
        long next = removeEdgesBeforeFork(fork);

        // The second clause keeps walking when start and end are the same node and the path is
        // still empty, so a loop path gets at least one edge.
        while (next != mStart || (mPath.isEmpty() && next == mEnd)) {
            edges = getEdgesForTarget(next, fork);
            edge = null;

            // If this edge creates a cycle, try other permutations since cycles are only legal with loops
            int i = 0;
            for (; i < edges.size(); i++) {
                edge = edges.get(i);
                if (addToPath(edge)) {
                    break;
                }
                else {
                    edge = null;
                }
            }

            // All permutations creates cycles (or the path was otherwise illegal), discard
            if (edge == null) {
                return null;
            }

            // Walking backwards, the chosen edge's source becomes the next node to expand.
            lastInPath = edge.get(mStartVar);

            if (next != fork.target) {
                // Create forks from the other edges for this vertex, skipping the rightful target
                for (int j = edges.size() - 1; j > i; j--) {
                    edge = edges.get(j);

                    if (!illegalCycle(edge, lastInPath)) {
                        mForks.push(new Fork(next, edge));
                    }
                }
            }

            next = lastInPath;
        }

        return mPath.toArray(new Solution[mPath.size()]);
    }

    private boolean illegalCycle(final Solution edge, final long lastInPath) {
        long source = edge.get(mStartVar);

        // A parallel edge from the node just added is not a cycle, because that node is in the set
        // only through the chosen edge.
        if (source == lastInPath) {
            return false;
        }
        else if (source == mStart && source == mEnd) {
            return false;
        }
        else {
            return mPathNodes.contains(source);
        }
    }

    private long removeEdgesBeforeFork(final Fork fork) {
        long next = mEnd;

        while (!mPath.isEmpty()) {
            Solution lastInPath = mPath.peek();

            // Edges are popped until the top edge's source is the fork's node, so the path again
            // ends there; if the path empties, the walk restarts from the end.
            if (lastInPath.get(mStartVar) == fork.target) {
                next = lastInPath.get(mStartVar);
                break;
            }
            else {
                removeLastFromPath();
            }
        }
        return next;
    }

    private List<Solution> getEdgesForTarget(final long target, final Fork fork) {
        if (target == fork.target) {
            // Already reverse traversed this one, only the next edge in the list
            return Collections.singletonList(fork.edge);
        }
        else {
            PathInfo info = mGetPathInfo.apply(target);

            assert info != null : "Missing node information for " + target;

            // Prune paths that would exceed the length limit
            if ((info.getDepth() + mPath.size()) > mLengthLimit) {
                return Collections.emptyList();
            }

            return info.getEdges();
        }
    }

    private void removeLastFromPath() {
        Solution last = mPath.pop();

        mPathNodes.removeAll(last.get(mStartVar));
    }

    private boolean addToPath(final Solution edge) {
        long node = edge.get(mStartVar);
        boolean added = mPathNodes.add(node);

        // A node already on the path is refused unless it is both start and end, which a loop path
        // may revisit.
        if (added || (mStart == node && mEnd == node)) {
            mPath.push(edge);

            return true;
        }
        else {
            return false;
        }
    }

    private static final class Fork {

        final long target;
        final Solution edge;

        Fork(final long theTarget, final Solution theEdge) {
            this.target = theTarget;
            this.edge = theEdge;
        }
    }
}
