/*
 * Hands out strictly increasing timestamps while persisting only one reservation per block.
 * nextTimestamp calls allocateBlock whenever the next value reaches the end of the reserved block.
 * updateGeneratedTimestamp jumps past a timestamp used elsewhere and reserves again when the jump
 * leaves the block. All state is guarded by the instance lock, so allocateBlock runs while that
 * lock is held.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.oracle.TimestampGenerator;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Generates timestamps from blocks: a block of timestamps is reserved (persisted by {@link #allocateBlock}) before
 * any timestamp of it is handed out, so after a restart generation resumes past the end of the last reserved block
 * and never repeats a timestamp.</p>
 */
public abstract class BlockTimestampGenerator implements TimestampGenerator {

	private final long mBlockSize;

	/**
	 * The next timestamp to hand out
	 */
	private long mNext;

	/**
	 * The first timestamp after the reserved block
	 */
	private long mBlockEnd;

	/**
	 * Starts one below the first timestamp, so lastGeneratedTimestamp has a value before any
	 * timestamp is handed out.
	 */
	private long mLast;

	/**
	 * Create a generator; no block is reserved until {@link #initialize} or the first timestamp.
	 *
	 * @param theBlockSize the number of timestamps reserved at a time
	 * @param theInitialValue the first timestamp
	 */
	protected BlockTimestampGenerator(final long theBlockSize, final long theInitialValue) {
		Preconditions.checkArgument(theBlockSize > 0, "The block size must be positive");

		mBlockSize = theBlockSize;
		mNext = theInitialValue;
		// Set equal to mNext, so the first nextTimestamp reserves a block.
		mBlockEnd = theInitialValue;
		mLast = theInitialValue - 1;
	}

	/**
	 * Persist the reservation of the block of timestamps starting at the given one.
	 *
	 * @param nextBlockStart the first timestamp of the block
	 * @param theBlockSize the number of timestamps in the block
	 * @throws IOException if the reservation cannot be persisted
	 */
	protected abstract void allocateBlock(long nextBlockStart, long theBlockSize) throws IOException;

	/**
	 * Start generating at the given timestamp, whose block the subclass has already reserved.
	 *
	 * @param theNextTimestamp the next timestamp to hand out
	 */
	protected synchronized void initialize(final long theNextTimestamp) {
		mNext = theNextTimestamp;
		mBlockEnd = theNextTimestamp + mBlockSize;
		mLast = theNextTimestamp - 1;
	}

	@Override
	public synchronized long nextTimestamp() throws IOException {
		if (mNext >= mBlockEnd) {
			// Reserves before handing out: if allocateBlock throws, mNext and mBlockEnd stay as
			// they were and the next call tries again. With block size 100 starting at 1,
			// timestamp 101 reserves 101 to 200.
			allocateBlock(mNext, mBlockSize);
			mBlockEnd = mNext + mBlockSize;
		}

		mLast = mNext++;
		return mLast;
	}

	@Override
	public synchronized long lastGeneratedTimestamp() {
		return mLast;
	}

	@Override
	public synchronized void updateGeneratedTimestamp(final long theTimestamp) throws IOException {
		if (theTimestamp <= mLast) {
			return;
		}

		// mNext moves before the reservation, so a failed reservation is retried from there on the
		// next call. Example: with mLast 5 and mBlockEnd 101, updating to 250 sets mNext to 251,
		// reserves from 251 and sets mBlockEnd to 351.
		mNext = theTimestamp + 1;
		if (mNext >= mBlockEnd) {
			allocateBlock(mNext, mBlockSize);
			mBlockEnd = mNext + mBlockSize;
		}
		mLast = theTimestamp;
	}
}
