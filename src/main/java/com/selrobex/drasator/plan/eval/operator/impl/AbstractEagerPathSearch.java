/*
 * Runs a breadth-first path search that drains its whole queue before any result is returned, then
 * yields the final edges of every end node it found. When a limit is given, it counts the paths
 * found so far at intervals to stop the search once the limit is reached. The intervals are
 * measured in repeated node hits, which addEdgeToPathInfo counts, and each interval grows after a
 * check that falls short. Subclasses decide what counts as a found end, through onReachedEnd and
 * getFoundEndNodes.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.LongFunction;

import shadow.com.google.common.google.common.collect.AbstractIterator;

abstract class AbstractEagerPathSearch extends AbstractPathSearch implements PathSearch, AutoCloseable {

    /**
     * Counts edges that reach a node already visited before, not the number of distinct nodes.
     */
    private long mVisitedHitCounter;
    /**
     * Hit count at which the next path count runs. Long.MAX_VALUE means no limit, so the count is
     * not reached in practice.
     */
    private long mNextLimitCheck = Long.MAX_VALUE;
    final long mLimit;

    AbstractEagerPathSearch(final long theStart,
                            final int theStartVar,
                            final int theEndVar,
                            final int theMaxLength,
                            final long theLimit,
                            final boolean theOnlyShortest,
                            final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
                            final PathInfoMap thePathInfos,
                            final LongFIFOQueue theQueue,
                            final CancelCheck theCancel) {
        super(theStart, theStartVar, theEndVar, theMaxLength, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancel);
        // A limit of zero sets the first check to zero, so the search stops after its first node,
        // once a count of 0 meets the limit.
        assert theLimit >= 0;
        mLimit = theLimit;
        if (theLimit < Long.MAX_VALUE) {
            // For example, a limit of 50 gives a first check after 50 repeat hits, and any limit
            // of 1000 or more gives 1000.
            mNextLimitCheck = Math.min(1000, theLimit);
            LOGGER.debug("All paths counting optimization: the first check for the number of found paths will be after visiting {} nodes",
                    mNextLimitCheck);
        }
    }

    @Override
    public Iterator<Solution> getEndEdges() {
        // A maximum length of zero or less cannot produce any path, so the queue is not processed
        // at all.
        if (mMaxLength <= 0) {
            return CloseableIterator.empty();
        }
        while (!mQueue.isEmpty()) {
            long source = mQueue.poll();
            // Each reached end node is reported to the subclass by its end variable's value. A
            // false result from processNode ends the search early.
            if (!processNode(source, e -> onReachedEnd(e.get(mEndVar)))) {
                break;
            }
            if (mVisitedHitCounter >= mNextLimitCheck) {
                long estimatedPaths = countPaths();
                if (estimatedPaths >= mLimit) {
                    LOGGER.debug("Path search stopped at {} visited nodes", mVisited);
                    break;
                }
                // The next check point grows by the ratio of the limit to the paths found so far,
                //   but by no more than 2 and no less than 1.5.
                long nextCheck = (long) (mNextLimitCheck * Math.max(1.5, Math.min(2, estimatedPaths > 0 ? 1.0 * mLimit / estimatedPaths : 2.0)));
                LOGGER.debug(
                        "Found paths: {}, nodes processed {}, repeated node hits: {}, next check at {}",
                        estimatedPaths, mVisited, mVisitedHitCounter, nextCheck);
                // For example, with a check at 1000 and a limit of 100: 20 paths found gives a
                // ratio of 5, capped to 2, so the next check is at 2000. 80 paths gives a ratio of
                // 1.25, raised to 1.5, so the next check is at 1500. With 0 paths the factor is 2.
                mNextLimitCheck = nextCheck;
            }
        }
        LOGGER.debug("Path search terminated");
        // Lazily flattens, for each found end node in turn, the edges stored for it in mPathInfos.
        // An end node with no edges is skipped by the inner loop.
        return new AbstractIterator<Solution>() {
            private final CloseableLongIterator mEnds = getFoundEndNodes();
            private Iterator<Solution> mEndEdges = Collections.emptyIterator();

            @Override
            protected Solution computeNext() {
                while (!mEndEdges.hasNext()) {
                    if (!mEnds.hasNext()) {
                        return endOfData();
                    }
                    long end = mEnds.next();
                    mEndEdges = mPathInfos.apply(end).getEdges().iterator();
                }
                return mEndEdges.next();
            }
        };
    }

    private long countPaths() {
        // Only called when a limit is set, because the hit threshold stays at Long.MAX_VALUE
        // otherwise.
        assert mLimit < Long.MAX_VALUE;
        long counter = 0;
        try (final CloseableLongIterator ends = getFoundEndNodes()) {
            // Counting stops as soon as it reaches the limit, so the result is a lower bound
            // capped at mLimit, not the total number of paths.
            while (ends.hasNext() && counter < mLimit) {
                final long end = ends.next();
                final Iterator<Solution> terminalEdges = mPathInfos.apply(end).getEdges().iterator();
                while (terminalEdges.hasNext() && counter < mLimit) {
                    final Solution last = terminalEdges.next();
                    final Iterator<Solution[]> pathsToEnd = new AllPathsIterator(end, mStart, mStartVar, mPathInfos, last, mMaxLength);
                    while (pathsToEnd.hasNext() && counter < mLimit) {
                        // Enumerating paths can take a long time, so cancellation is checked for
                        // each path counted.
                        mCancellable.throwIfCancelled(AbstractOperator.CANCELLATION_THROWER);
                        pathsToEnd.next();
                        counter++;
                    }
                }
            }
        }

        LOGGER.debug("The path search found at least {} paths, visited {} nodes, LIMIT in the query is {}",
                counter, mVisited, mLimit);

        return counter;
    }

    @Override
    protected Solution addEdgeToPathInfo(long node, PathInfo info, Solution edge, boolean firstVisit) {
        // Only repeat hits are counted, so reaching new nodes never brings the next limit check
        // closer.
        Solution result = super.addEdgeToPathInfo(node, info, edge, firstVisit);
        if (!firstVisit) {
            mVisitedHitCounter++;
        }
        return result;
    }

    abstract void onReachedEnd(long node);

    abstract CloseableLongIterator getFoundEndNodes();
}
