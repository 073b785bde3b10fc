package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Collections;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implements sortedGroupify under the assumptions that the given iteration is sorted by exactly one element.
 * <p/>
 * Then it can guarantee that the filter is empty once an element with a different key is found, it is only
 * necessary to remember the last seen key.
 */
class LazySingleSortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final int mSortKey;
	private final Solution mSkipTarget;

	LazySingleSortedGroupify(int theSortKey, SolutionFactory theSolutionFactory, OperationTracker theTracker) {
		super(theTracker);
		mSortKey = theSortKey;
		// One solution over just the sort key, reused as the skip target. Only that variable is
		// ever set on it.
		mSkipTarget = theSolutionFactory.variables(Collections.singleton(theSortKey)).newSolution();
	}

	@Override
	public SkippingIterator<Solution> groupify(final I theIteration) throws OperatorException {
		// Emits only the first solution for each sort-key value. Input must be ascending on that
		// key.
		return new AbstractSkippingIterator<Solution>(theIteration.comparator()) {

			// Sentinel meaning no solution has been returned yet.
			private static final long MIN_SORT_VALUE = Long.MIN_VALUE;

			private long mCurrentSortValue = MIN_SORT_VALUE;

			private Solution next(Solution theNext) {
				final long aNextValue = theNext.get(mSortKey);
				// Keys must never decrease. A smaller key means the input was not sorted on the
				// key, so this fails fast.
				Preconditions.checkArgument(mCurrentSortValue <= aNextValue, "Invalid argument order detected, this is a bug in the query optimizer");
				mCurrentSortValue = aNextValue;
				return theNext;
			}

			@Override
			protected Solution computeNext() {
				// Before the first solution there is no key to skip past, so this takes the plain
				// next element.
				if (mCurrentSortValue == MIN_SORT_VALUE) { // no last solution
					return (theIteration.hasNext()) ? next(theIteration.next()) : endOfData();
				}

				// The target is the key after the current one, so the rest of the current group is
				// skipped in one call. The -1 case jumps to 1, so the target never holds 0.
				mSkipTarget.set(mSortKey, (mCurrentSortValue == -1) ? 1 : mCurrentSortValue + 1); // do not overflow
				return (theIteration.skipTo(mSkipTarget)) ? next(theIteration.next()) : endOfData();
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) {
				// A target at or below the current key falls in a group already emitted, so this
				// moves on to the next group instead.
				if (theTarget.get(mSortKey) <= mCurrentSortValue) {
					return computeNext();
				}
				return (theIteration.skipTo(theTarget)) ? next(theIteration.next()) : endOfData();
			}

			@Override
			protected void performReset() {
				mCurrentSortValue = MIN_SORT_VALUE;
				theIteration.reset();
			}
		};
	}
}
