package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

/**
 * First computes the batch of solutions for the same value of the sort variable, then iterates
 * the whole batch.
 */
class EagerSortedGroupify<I extends SkippingIterator<Solution>, B extends SolutionSequence.ResettableBuilder>
		extends TrackableAlgorithm<I> implements SortedGroupifyAlgorithm<I> {

	private final SolutionSequence.BuilderFactory<B> mGroupBuilderFactory;
	private final int mSortVarIndex;

	/**
	 * Groups consecutive argument solutions that share the sort variable's value into a batch,
	 * then iterates the batch.
	 */
	EagerSortedGroupify(SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
	                    int theSortVarIndex,
	                    OperationTracker theTracker) {
		super(theTracker);
		mSortVarIndex = theSortVarIndex;
		mGroupBuilderFactory = theGroupBuilderFactory;
	}

	@Override
	public ResettableIterator<Solution> groupify(I theArg) throws OperatorException {
		return getSortedGroupIteration(theArg);
	}

	private SkippingIterator<Solution> getSortedGroupIteration(final I theArg) {
		return new AbstractSkippingIterator<Solution>(new SolutionComparator(mSortVarIndex)) {

			// The iteration of the current batch
			private CloseableIterator<Solution> mCurrentBatchIteration = SolutionSequences.empty().iterator();
			// The current batch
			private SolutionSequence mCurrentBatch = SolutionSequences.empty();
			// The next batch first solution, i.e. the last read solution from argument
			private Solution mNextBatchFirstSolution = null;
			// The builder for the current batch; it will be reset at the beginning of each batch.
			private final B mResettableBuilder = mGroupBuilderFactory.get(mTracker);

			@Override
			protected Solution computeNext() throws OperatorException {
				if (mCurrentBatchIteration.hasNext()) {
					return mCurrentBatchIteration.next();
				}
				// Empties the builder, because computeBatch adds to it.
				endBatch();
				// The solution that ended the previous batch starts the next one.
				mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
				if (!mCurrentBatchIteration.hasNext()) {
					return endOfData();
				}
				return mCurrentBatchIteration.next();
			}

			/**
			 * We just recompute the batch of the comparable group from {@code theFirstSolution}
			 * and return the first solution of the next group to start from.
			 * The caller of this method must check whether this value has been null or not; in case
			 * it is non-null, it shall be passed as the next call's value.
			 * @param theFirstSolution The solution to start batch scanning from. This is not required
			 *                         to be the actual first of the batch, it should just belong to the
			 *                         group, i.e. be equal to the first solution with respect to the
			 *                         sort criterion of this groupify
			 * @return The first solution of the next batch
			 */
			private Solution computeBatch(Solution theFirstSolution) throws OperatorException {
				try {
					// Long.MAX_VALUE ensures the first solution read is always added to the batch.
					long aSortVarValue = Long.MAX_VALUE;
					if (theFirstSolution != null) {
						mResettableBuilder.add(theFirstSolution);
						aSortVarValue = theFirstSolution.get(mSortVarIndex);
					}
					while (theArg.hasNext()) {
						final Solution aNext = theArg.next();
						final long aNextSortVarValue = aNext.get(mSortVarIndex);
						// Only a strictly larger value ends a batch. For values 5, 5, 7 the batch
						// holds both 5s, and the 7 solution is returned to start the next batch. A
						// smaller value is kept in the batch and lowers the bound.
						if (aNextSortVarValue > aSortVarValue) {
							// The solution that ended the batch is not added here; it is carried
							// to the next call.
							return aNext;
						}
						mResettableBuilder.add(aNext);
						aSortVarValue = aNextSortVarValue;
					}
					// null means the argument is exhausted and there is no next batch.
					return null;
				} finally {
					// Maybe there are 0 elements in the batch.
					// If no exception is thrown, compute next will simply end.
					// If any exception is thrown, we will not iterate further.
					mCurrentBatch = mResettableBuilder.buildFlyweight();
					mCurrentBatchIteration = mCurrentBatch.iterator();
				}
			}

			@Override
			protected Solution computeSkipTo(final Solution theTarget) throws OperatorException {
				if (mCurrentBatchIteration.hasNext()) {
					Solution aNextInBatch = mCurrentBatchIteration.next();
					// The comparator looks only at the sort variable, so if one solution in the
					// batch is below the target, the rest of the batch is too, and the whole batch
					// is dropped.
					if (comparator().compare(aNextInBatch, theTarget) >= 0) {
						return aNextInBatch;
					}
					endBatch();
				} else {
					endBatch();
				}
				// A pending first solution at or after the target seeds the next batch. Otherwise
				// it is dropped and the argument itself skips to the target.
				if (mNextBatchFirstSolution != null && comparator().compare(mNextBatchFirstSolution, theTarget) >= 0) {
					mNextBatchFirstSolution = computeBatch(mNextBatchFirstSolution);
					return computeNext();
				} else if (!theArg.skipTo(theTarget)) {
					return null;
				} else {
					mNextBatchFirstSolution = computeBatch(theArg.next());
					return computeNext();
				}
			}

			@Override
			protected void performReset() throws OperatorException {
				// A reset also drops the pending first solution, since the argument restarts.
				theArg.reset();
				endBatch();
				mCurrentBatch = SolutionSequences.empty();
				mCurrentBatchIteration = mCurrentBatch.iterator();
				mNextBatchFirstSolution = null;
			}

			private void endBatch() {
				mCurrentBatch.close();
				mCurrentBatchIteration.close();
				mResettableBuilder.reset();
			}

			@Override
			public void close() throws OperatorException {
				mCurrentBatch.close();
				mCurrentBatchIteration.close();
				// The builder is only reset between batches; it is closed here, once.
				mResettableBuilder.close();
				super.close();
			}

		};

	}
}
