package com.selrobex.drasator.plan.eval.vector;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An operator that skips a certain number of rows and optionally limits how many rows are returned.
 */
public class SliceBatchOp extends AbstractSkippingUnaryBatchOp {

	protected final BatchOperator mArg;

	/**
	 * number of rows to skip
	 */
	private final long            mOffset;

	/**
	 * total number of rows to return
	 */
	private final long            mLimit;

	/**
	 * number of rows returned thus far
	 */
	private long                  mCount   = 0;

	/**
	 * index position in the solution set of the cursor
	 */
	private long                  mIndex   = 0;

	public SliceBatchOp(final BatchOpContext theContext, final BatchOperator theArg, final long theOffset, final long theLimit) {
		super(theContext, theArg);
		mArg = theArg;
		mOffset = theOffset;
		mLimit = theLimit;
	}

	@Override
	public void accept(BatchOperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public BatchOperator copyForArgument(final BatchOperator theOperator) {
		return new SliceBatchOp(mContext, theOperator, mOffset, mLimit);
	}

	@Override
	protected SolutionBatch computeNext() {
		// A limit of -1 means no limit.
		if (hasLimit() && (mCount >= mLimit)) {
			return endOfData();
		}

		while (true) {
			final SolutionBatch aBatch = mArg.next();
			if (aBatch == null) {
				return endOfData();
			}

			int aOff = 0;
			int aSize = aBatch.size();
			if (mOffset > 0) {
				// Example: with offset 10, a first batch of 8 rows is dropped and mIndex becomes
				// 8. In the next batch of 8, aOff is 2 and 6 rows remain.
				if (mIndex + aSize <= mOffset) {
					mIndex += aSize;
					continue;
				} else if ((mIndex < mOffset) && (mIndex + aSize > mOffset)) {
					aOff = (int) (mOffset - mIndex);
					aSize -= aOff;
				}

			}

			// The index advances by the whole batch, including the rows trimmed by the offset.
			mIndex += aBatch.size();

			if (!hasLimit()) {
				if (aOff != 0) {
					aBatch.select(aOff, aSize);
				}
				return aBatch;
			}

			if (mCount + aSize < mLimit) {
				mCount += aSize;
				if (aOff != 0) {
					aBatch.select(aOff, aSize);
				}
				return aBatch;

			} else if (mCount < mLimit) {
				// The cast cannot overflow because mLimit - mCount is at most aSize. Example:
				// limit 5, count 3 and 6 rows keep only 2.
				aSize = (int) (mLimit - mCount);
				mCount = mLimit;
				aBatch.select(aOff, aSize);
				return aBatch;
			} else {
				return endOfData();
			}
		}
	}

	@Override
	protected SolutionBatch computeSkipTo(final int theVar, final long theValue) {
		// Slices do not modify the sort key, so the compute next operation can also propagate this action
		Preconditions.checkArgument(mArg.getSortType().getSingleSortKey() == theVar);

		// Going through computeNext keeps the offset and limit applied to the rows returned by a
		// skip.
		do {
			final SolutionBatch aBatch = computeNext();
			if (aBatch == null) {
				return endOfData();
			}

			final short aIdx = aBatch.seekTo(theVar, (short) 0, theValue);
			if (aIdx < aBatch.size()) {
				aBatch.select(aIdx);
				return aBatch;
			}

		} while (true);
	}

	@Override
	protected void performStateReset() {
		// Clears progress so the offset and limit apply again from the first row.
		mCount = 0;
		mIndex = 0;
	}

	@Override
	public String toString() {
		return "Slice" + ((hasLimit() || mOffset > 0) ?
		                  "(" + ((hasLimit()) ? "limit=" + mLimit : "") + ((mOffset > 0) ? ((hasLimit()) ? ", " : "") + "offset=" + mOffset : "") + ")" : " ");
	}

	public boolean hasLimit() {
		return mLimit != -1;
	}
}
