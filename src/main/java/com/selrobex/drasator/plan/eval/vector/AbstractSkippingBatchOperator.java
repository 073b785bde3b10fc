/*
 * next returns the batch held from a skip if there is one, null once endOfData was reached, and
 * otherwise a new batch from computeNext. skip computes the first batch after the target at once
 * and holds it for next, so its result can tell whether anything is left. reset drops any held
 * batch, clears the end flag, and then resets the children before the operator's own state.
 */
package com.selrobex.drasator.plan.eval.vector;

/**
 * Base of the batch operators that compute their batches one at a time, like an iterator: subclasses give the next
 * batch ({@link #computeNext()}), the next batch after a skip ({@link #computeSkipTo(int, long)}), and return
 * {@link #endOfData()} when there is no more.
 */
public abstract class AbstractSkippingBatchOperator extends AbstractBatchOperator {

	/**
	 * The variable the solutions are sorted by, or -1.
	 */
	protected final int mSortKey;

	/**
	 * The batch computed by a skip, given by the next call to {@link #next()}.
	 */
	private SolutionBatch mNext;

	private boolean mDone = false;

	protected AbstractSkippingBatchOperator(final BatchOpContext theContext, final int theSortKey) {
		super(theContext);
		mSortKey = theSortKey;
	}

	/**
	 * @return the next batch, or {@link #endOfData()}
	 */
	protected abstract SolutionBatch computeNext();

	/**
	 * @return the first batch after skipping to the given value of the variable, or {@link #endOfData()}
	 */
	protected abstract SolutionBatch computeSkipTo(int theVar, long theValue);

	/**
	 * Resets the state of this operator for a new iteration.
	 */
	protected abstract void performStateReset();

	/**
	 * Resets the arguments of this operator.
	 *
	 * @param theInclusiveBound the bound of the sort variable
	 */
	protected abstract void resetChildren(long theInclusiveBound);

	/**
	 * Marks the end of the solutions.
	 *
	 * @return null
	 */
	protected final SolutionBatch endOfData() {
		mDone = true;
		return null;
	}

	@Override
	public SolutionBatch next() {
		if (mNext != null) {
			SolutionBatch aNext = mNext;
			mNext = null;
			return aNext;
		}

		if (mDone) {
			return null;
		}

		return computeNext();
	}

	@Override
	public boolean skip(final int theVariable, final long theValue) {
		if (mDone) {
			return false;
		}

		if (mNext != null) {
			// A held batch that was never read goes back to the context before it is replaced, so
			// it is not lost when skip is called twice in a row.
			mContext.releaseBatch(mNext);
			mNext = null;
		}

		mNext = computeSkipTo(theVariable, theValue);
		// Null means computeSkipTo returned endOfData, which also set mDone, so later calls to
		// next and skip return at once.
		return mNext != null;
	}

	@Override
	public void reset(final long theInclusiveBound) {
		if (mNext != null) {
			mContext.releaseBatch(mNext);
			mNext = null;
		}
		mDone = false;
		resetChildren(theInclusiveBound);
		performStateReset();
	}
}
