package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.memory.util.Utilities;

/**
 * Logic that controls how "full" we want to buffer in {@link BatchOutputManager}.
 * The "page size" grows with the number of sequential next calls, doubling every two calls.
 *
 * recordSkip: restarts the growth and makes the limiter more conservative after resets.
 */
public final class BatchSizeLimiter {
	/**
	 * The minimum batch size returned by the limiter.
	 */
	public final static short MIN_BATCH_SIZE = 8;
	/**
	 * Sequential "next" calls.
	 */
	private int mSeqNext = 0;
	/**
	 * The number of skips requested.
	 */
	private int mSkip = 0;
	/**
	 * The number of resets requested.
	 */
	private int mReset = 0;

	/**
	 * Return the page size for the next batch, at most {@code maxSize}.
	 */
	public short recordNext(final int maxSize) {
		int output;
		if (mSkip > 0) {
			// Many resets relative to skips keep early pages small. For example, with 1 reset and
			// 3 skips, 4 >= 3 holds, so while mSeqNext is at most 4 the size stays at 8.
			if ((mReset * 4) >= mSkip && mSeqNext <= 4) {
			/*
			* many resets compared to skips and only a few sequential next calls:
			* stay at the minimum page size
			*/
				output = BatchSizeLimiter.MIN_BATCH_SIZE;
			} else {

				// gradual increase, doubling every two sequential next calls
				output = Utilities.multiplyIntPowerOfTwoAsInt(1, Utilities.divideIntPowerOfTwoAsInt(mSeqNext, 2)) * MIN_BATCH_SIZE;
			}
		} else {
			/**
			 * after a reset, halve the number of sequential next calls
			 */
			if (mReset > 0) {
				mReset = 0;
				// The halving is applied only when no skip has ever been recorded, and mReset is
				// cleared so the halving happens once per batch of resets.
				mSeqNext /= 2;
			}
			// this doubles the page size every two next calls
			// i.e. 8, 8, 16, 16, 32, 32, ...
			output = Utilities.multiplyIntPowerOfTwoAsInt(1, Utilities.divideIntPowerOfTwoAsInt(mSeqNext, 2)) * MIN_BATCH_SIZE;
		}
		if (output < MIN_BATCH_SIZE) {
			output = MIN_BATCH_SIZE;
		} else if (output > maxSize) {
			/*
			* the maximum size is reached, return it without growing further
			*/
			return (short) maxSize;
		}
		mSeqNext++;
		return (short) output;
	}

	/**
	 * Record that a skip has been received.
	 */
	public void recordSkip() {
		mSkip++;
		// Starting again from zero makes the next pages 8, 8, 16, 16, and so on.
		mSeqNext = 0;
	}

	/**
	 * Record that a reset has been received.
	 */
	public void recordReset() {
		mReset++;
	}
}
