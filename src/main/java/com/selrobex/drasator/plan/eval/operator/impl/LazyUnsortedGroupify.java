/*
 * Removes duplicate solutions from an input with no usable order. A single distinct filter records
 * every solution passed since the last reset, and the input is read until addIfAbsent accepts one.
 * Skipping is rejected because, without a sort order, no target can be reached without losing
 * entries. reset rewinds both the input and the filter. close closes the filter at most once.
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

class LazyUnsortedGroupify<I extends SkippingIterator<Solution>> extends TrackableAlgorithm<I> {

	private final DistinctSolutionsFilterFactory mFilterFactory;

	LazyUnsortedGroupify(DistinctSolutionsFilterFactory theFilterFactory, OperationTracker theTracker) {
		super(theTracker);
		mFilterFactory = theFilterFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
		return createIteration(theArg);
	}

	private SkippingIterator<Solution> createIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(theArg.comparator()) {
			private final DistinctSolutionsFilter mFilter = mFilterFactory.create(mTracker);
			// Guards the filter, so repeated close() calls close it only once.
			private boolean mBuilderClosed = false;

			@Override
			protected Solution computeNext() throws OperatorException {
				Solution aNext;
				do {
					if (!theArg.hasNext()) {
						return endOfData();
					}
					aNext = theArg.next();
				} while (!mFilter.addIfAbsent(aNext));
				return aNext;
			}

			@Override
			protected Solution computeSkipTo(Solution theTarget) throws OperatorException  {
				// Any skipTo on this iterator ends in this exception.
				throw new IllegalStateException("Cannot use skipping for unsorted iteration");
			}

			@Override
			protected void performReset() throws OperatorException  {
				theArg.reset();
				// The filter must be cleared together with the input, or replayed solutions would
				// all be treated as duplicates.
				mFilter.reset();
			}

			@Override
			public void close() throws OperatorException  {
				if (!mBuilderClosed) {
					mFilter.close();
					mBuilderClosed = true;
				}
				super.close();
			}
		};
	}
}
