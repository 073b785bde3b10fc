package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.eval.operator.LongFIFOQueue;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;
import java.util.function.LongFunction;
import java.util.function.LongPredicate;

/**
 * EagerSearch executes a universal path search from a given source to any sink node matching the destination predicate.
 */
class EagerGeneralPathSearch extends AbstractEagerPathSearch {

	/**
	 * Create a new EagerSearch
	 *
	 * @param theStart        the start of the path search
	 * @param thePathEndTest  the end of the path search as a predicate
	 * @param theStartVar     the variable index for the beginning of path edges
	 * @param theEndVar       the variable index for the end of path edges
	 * @param theMaxLength    the maximum path length while search is running
	 * @param theLimit        the limit on the number of found end nodes
	 * @param theOnlyShortest whether only shortest paths should be computed
	 * @param theGetNeighbors a function that returns a CloseableIterator with the neighbors of an argument node
	 * @param thePathInfos     the PathInfoMap for search meta info
	 * @param theQueue        the LongFIFOQueue as a queue of encountered edges to be visited
	 * @param theCancelHook   a {@code CancelCheck} instance that checks if some operation has been canceled
	 */
	EagerGeneralPathSearch(final long theStart,
	                       final LongPredicate thePathEndTest,
	                       final int theStartVar,
	                       final int theEndVar,
	                       final int theMaxLength,
	                       final long theLimit,
	                       final boolean theOnlyShortest,
	                       final LongFunction<CloseableIterator<Solution>> theGetNeighbors,
	                       final PathInfoMap thePathInfos,
	                       final LongFIFOQueue theQueue,
	                       final CancelCheck theCancelHook) {
		super(theStart, theStartVar, theEndVar, theMaxLength, theLimit, theOnlyShortest, theGetNeighbors, thePathInfos, theQueue, theCancelHook);
		mEndPathTest = thePathEndTest;
		// The initial capacity of 32 is a hint; the set grows as more ends are found.
		mFoundEnds = new LongScatterSet(32);
	}

	private final LongPredicate mEndPathTest;

	/**
	 * A set, so an end reached over several paths counts once toward the limit.
	 */
	private final LongSet mFoundEnds;

	@Override
	boolean continueAtNextDepth() {
		// The search keeps going deeper until the number of distinct ends reaches the limit. With
		// a limit of 3, finding a, b and c stops it.
		return mFoundEnds.size() < mLimit;
	}

	@Override
	boolean arePathsNeeded(final long node) {
		// Only nodes passing the end test need their paths recorded.
		return mEndPathTest.test(node);
	}

	@Override
	void onReachedEnd(final long node) {
		mFoundEnds.add(node);
	}

	/**
	 * Ends come out in the set's hash order, not in discovery order. A reset re-reads the set, so
	 * ends added since then appear. close() has nothing to release.
	 */
	@Override
	CloseableLongIterator getFoundEndNodes() {
		return CloseableLongIterator.of(new AbstractLongIterator() {
			private Iterator<LongCursor> mEnds = mFoundEnds.iterator();

			@Override
			protected long computeNext() {
				return mEnds.hasNext() ? mEnds.next().value : endOfData();
			}

			@Override
			protected void performReset() {
				mEnds = mFoundEnds.iterator();
			}

			@Override
			public void close() {

			}
		});
	}
}
