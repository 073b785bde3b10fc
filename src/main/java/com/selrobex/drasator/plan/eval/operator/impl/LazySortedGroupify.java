/*
 * Removes duplicate solutions from an input that is sorted by one sort key. A distinct filter
 * records the solutions it has passed, and gets a chance to drop them through mayReset whenever
 * the key grows, since duplicates can only share a key. next and skipTo both update the last seen
 * key. reset restores the starting state, and close releases the filter before the iterator
 * itself.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

class LazySortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;
	private final int mSortKey;

	LazySortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, int theSortKey,
	                   OperationTracker theTracker) {
		super(theTracker);
		mFilterFactory = theFilterFactory;
		mSortKey = theSortKey;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {

			// Each created iteration has its own filter and key, so iterations do not share state.
			private DistinctSolutionsFilter mFilter = mFilterFactory.create(mTracker);
			private long mCurrentSortValue = Long.MIN_VALUE;

			@Override
			protected Solution computeNext() throws OperatorException {
				Solution aNext;
				do {
					if (!theArg.hasNext()) {
						return endOfData();
					}
					aNext = theArg.next();
					final long aSortKeyValue = aNext.get(mSortKey);
					// Example: keys 5, 5, 6. The first 5 exceeds MIN_VALUE and triggers mayReset.
					// The second 5 does not, so the filter catches a repeat. Then 6 triggers
					// mayReset again.
					if (aSortKeyValue > mCurrentSortValue) {
						mFilter.mayReset();
					}
					mCurrentSortValue = aSortKeyValue;
				} while (!mFilter.addIfAbsent(aNext));
				return aNext;
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
				// A target beyond the current key means every recorded solution belongs to an
				// earlier key.
				if (theTarget.get(mSortKey) > mCurrentSortValue) {
					mFilter.mayReset();
					if (theArg.skipTo(theTarget)) {
						final Solution aSkippedTo = theArg.next();
						// The result of addIfAbsent is ignored: the solution is returned either
						// way, but it is recorded so that later duplicates with the same key are
						// dropped.
						mFilter.addIfAbsent(aSkippedTo);
						mCurrentSortValue = aSkippedTo.get(mSortKey);
						return aSkippedTo;
					}
					return endOfData();
				}
				else {
					// Targets are expected never to go below the current key, so anything else is
					// the current key, and plain next() applies.
					assert theTarget.get(mSortKey) == mCurrentSortValue;
					return computeNext();
				}
			}

			@Override
			protected void performReset() throws OperatorException  {
				theArg.reset();
				mFilter.reset();
				mCurrentSortValue = Long.MIN_VALUE;
			}

			@Override
			public void close() throws OperatorException {
				// The filter is closed before the iterator itself.
				mFilter.close();
				super.close();
			}
		};
	}
}
