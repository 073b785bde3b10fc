/*
 * Adapts the eager path search of its superclass to a single end node. Only paths to that node are
 * needed. Reaching it sets a flag, and when only shortest paths are wanted the search does not go
 * on to the next depth. The superclass drives the search through the overridden hooks, and
 * mEndReached is the state they share: onReachedEnd writes it, while continueAtNextDepth and
 * getFoundEndNodes read it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;
import java.util.function.LongFunction;

/**
 * An eager path search from a start node to one given end node (the start node itself for cyclic
 * paths): the search runs before any end edge is returned. When only shortest paths are wanted it
 * stops after the depth at which the end is first reached.
 */
final class EagerFixedEndPathSearch extends AbstractEagerPathSearch {

	private final long mEnd;

	/**
	 * Set by onReachedEnd and never cleared afterwards.
	 */
	private boolean mEndReached = false;

	/**
	 * @param theStart        the start of the path search
	 * @param theEnd          the end of the paths
	 * @param theStartVar     the variable of the start of path edges
	 * @param theEndVar       the variable of the end of path edges
	 * @param theMaxLength    the maximum path length, negative for none
	 * @param theLimit        the number of paths after which the search may stop
	 * @param theOnlyShortest whether only shortest paths are wanted
	 * @param theGetNeighbors the edges leaving a node
	 * @param thePathInfos    where the edges reaching each node are recorded
	 * @param theQueue        the queue of the nodes to visit
	 * @param theCancelHook   checked at each depth
	 */
	EagerFixedEndPathSearch(final long theStart,
	                        final long theEnd,
	                        final int theStartVar,
	                        final int theEndVar,
	                        final int theMaxLength,
	                        final long theLimit,
	                        final boolean theOnlyShortest,
	                        final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                        final PathInfoMap thePathInfos,
	                        final LongFIFOQueue theQueue,
	                        final CancelCheck theCancelHook) {
		// The superclass gets everything but the end node, which only this class's hooks use.
		super(theStart, theStartVar, theEndVar, theMaxLength, theLimit, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEnd = theEnd;
	}

	/**
	 * Example: with only shortest paths wanted and the end reached at depth 2, this returns false
	 * and depth 3 is never searched. Without that option it stays true, and any stop is left to
	 * the superclass.
	 */
	@Override
	boolean continueAtNextDepth() {
		// once the end has been reached, deeper levels only give longer paths
		return !(mOnlyShortest && mEndReached);
	}

	@Override
	boolean arePathsNeeded(final long theEnd) {
		// Other nodes reached on the way are not ends, so no paths are kept for them.
		return theEnd == mEnd;
	}

	@Override
	void onReachedEnd(final long theNode) {
		// The given node is ignored; the flag alone records that the end was reached.
		mEndReached = true;
	}

	@Override
	CloseableLongIterator getFoundEndNodes() {
		// at most the one end node
		return new CloseableLongIterator() {
			// Takes the flag when the iterator is made, so an end reached later is not reported by
			// this iterator.
			private boolean mHasNext = mEndReached;

			@Override
			public boolean hasNext() {
				return mHasNext;
			}

			@Override
			public long next() {
				if (!mHasNext) {
					// Follows Iterator's rule for an exhausted iteration.
					throw new NoSuchElementException();
				}
				mHasNext = false;
				return mEnd;
			}

			@Override
			public void close() {
			}
		};
	}
}
