package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Class for managing output batches for batch operators.
 */
final class BatchOutputManager implements AutoCloseable {

	private final BatchOpContext mContext;

	/*
	 * *********************************************************************************************************************
	 * The following variables control the logic involved in buffering the batches.
	 * limiter: controls how many rows until we need to return a batch
	 * num buffered : keeps track of rows in the buffered batch
	 * 
	 * Rows that do not fit into the buffered batch are kept in the overflow batch until the next consume.
	 *************************************************************************************************************************
	 */
	private final BatchSizeLimiter mLimiter = new BatchSizeLimiter();
	private SolutionBatch mBufferedBatch;

	private SolutionBatch mOverflowBatch;
	/**
	 * How many rows to have buffered before consuming. Starts at BatchSizeLimiter.MIN_BATCH_SIZE
	 * and is replaced by the dynamic limiter on every {@link #recordNext()}.
	 */
	private short mBufferLimit = BatchSizeLimiter.MIN_BATCH_SIZE;
	/**
	 * Number of rows buffered.
	 */
	private short mNumBuffered;
	
	private final Set<Integer> mVars;


	/**
	 * Constructor.
	 *
	 * @param cxt The batch operator context.
	 * @param vars The batch operator output variables.
	 */
	BatchOutputManager(BatchOpContext cxt, Set<Integer> vars) {
		mContext = cxt;
		mVars = vars;
	}
	
	/**
	 * Call prior to writing a page to get the max allowed size of the page.
	 * Returns whether the buffered rows are still below the new {@link #bufferLimit()}.
	 */
	boolean recordNext() {
		// The limiter always returns at least MIN_BATCH_SIZE unless it is capped by a smaller
		// context batch size, so this check fails only when that batch size is zero or negative.
		mBufferLimit = mLimiter.recordNext(mContext.batchSize());
		Preconditions.checkState(mBufferLimit > 0, "only works if batch size is larger MIN_BATCH_SIZE");
		return mNumBuffered < mBufferLimit;
	}
	
	void recordSkip() {
		assert mBufferedBatch == null && mOverflowBatch == null : "Should have been consumed";
		mLimiter.recordSkip();
	}
	
	/**
	 * Records a skip and drops the buffered rows that come before {@code value} for {@code var}.
	 */
	void skipOnOutput(int var, long value) {
		Preconditions.checkArgument(mOverflowBatch == null, "Should have been consumed");
		mLimiter.recordSkip();
		if (mBufferedBatch != null) {
			// Finds the first buffered row at or past value for var. Rows before it are dropped by
			// shifting the rest down to index 0.
			short pos = mBufferedBatch.seekTo(var, (short) 0, mNumBuffered, value);
			if (pos < mNumBuffered) {
				// TODO, this array is un-necessary
				mBufferedBatch.copyFrom(mBufferedBatch, pos, (short) 0, (short) (mNumBuffered - pos));
				// For example, with 10 buffered rows and pos 3, the 7 remaining rows now sit at
				// 0..6.
				mNumBuffered -= pos;
			}else{
				// Nothing left to buffer
				mContext.releaseBatch(mBufferedBatch);
				mBufferedBatch = null;
				mNumBuffered = 0;
			}
		}
	}
	
	/**
	 * If there is a current buffered batch, returns it. Otherwise returns {@code null}. Should be immediately consumed.
	 * Any writes to this batch must increase {@link #numBuffered()} accordingly.
	 */
	SolutionBatch buffered() {
		return mBufferedBatch;
	}

    private void ensureSpace(int space){

		Preconditions.checkState(mOverflowBatch == null, "There should never be an overflow batch");
		if (mBufferedBatch == null) {
			mBufferedBatch = mContext.acquireBatch(mVars);
			mNumBuffered = 0;
		}
		// This checks against the batch capacity, not mBufferLimit, so appendFrom may fill past
		// the buffer limit as long as the capacity holds.
		Preconditions.checkState(mNumBuffered + space <= mBufferedBatch.batchSize(), "output buffer is full and should have been consumed first");
	}
	
	/**
	 * The output should write no further than this many rows into the batch.
	 * Once this many rows are buffered, {@link #hasSpace()} will be false.
	 * Also, hasSpace will be false if this is 0.
	 */
	short bufferLimit() {
		return mBufferLimit;
	}
	
	/**
	 * Returns whether the output can write any rows at all. If {@code false}
	 * then the number of buffered rows has reached the buffer limit.
	 */
	boolean hasSpace() {
		return mNumBuffered < mBufferLimit;
	}
	
	/**
	 * Returns true if given {@code len} rows cannot fit below the buffer limit.
	 */
	boolean willExhaust(short len) {
		return mNumBuffered + len > mBufferLimit;
	}
	
	
	/**
	 * How many records are buffered.
	 * Will be less than {@link #bufferLimit()} if output can write further.
	 */
	short numBuffered() {
		return mNumBuffered;
	}
	
	short remaining() {
		// This can be negative when more rows are buffered than the limit allows, for example
		// after a whole batch was taken over in append(SolutionBatch) or after recordNext lowered
		// the limit.
		return (short)(mBufferLimit - mNumBuffered);
	}
	
	/**
	 * Ensures that there is no buffered batch that's not immediately consumed.
	 */
	void ensureEmpty() {
		Preconditions.checkState(mOverflowBatch == null, "There should never be an overflow batch");
		Preconditions.checkState(mBufferedBatch == null || mNumBuffered == 0, "There should never be a non-consumed batch");
		if (mBufferedBatch != null) {
			mContext.releaseBatch(mBufferedBatch);
			mBufferedBatch = null;
			mNumBuffered = 0;
		}
	}
	
	/**
	 * Flush and return the current buffered batch, or {@code null} if no rows are buffered.
	 * The returned batch shall be closed by caller.
	 * If there is a current overflow, it is appended to a new buffered batch.
	 */
	SolutionBatch consume() {
		// With no rows buffered, the batch is released and null is returned.
		if (mNumBuffered == 0) {
			mContext.releaseBatch(mBufferedBatch);
			mBufferedBatch = null;
		} else {
			// Restricts the returned batch to the rows actually written.
			mBufferedBatch.select((short) 0, mNumBuffered);
		}
		SolutionBatch ret = mBufferedBatch;
		mBufferedBatch = null;
		mNumBuffered = 0;
		
		// The overflow must be cleared before append, because ensureSpace rejects any state that
		// still holds an overflow batch.
		if (mOverflowBatch != null) {
			mBufferedBatch = mContext.acquireBatch(mVars);
			SolutionBatch append = mOverflowBatch;
			mOverflowBatch = null;
			assert append.size() <= mBufferedBatch.batchSize();
			append(append);
			assert mOverflowBatch == null;
		}
		
		return ret;
	}
	
	/**
	 * Appends {@code len} rows starting at {@code srcIdx} from {@code source}.
	 * Requires that this method will not exhaust the output.
	 */
	void appendFrom(SolutionBatch source, short srcIdx, short len) {
		ensureSpace(len);
		mBufferedBatch.copyFrom(source, srcIdx, mNumBuffered, len);
		mNumBuffered += len;
	}
	
	/**
	 * Appends the row from {@code source}, returning {@code true}
	 * if the buffer is still below the buffer limit.
	 */
	boolean append(Solution source) {
		ensureSpace(1);
		mBufferedBatch.copyFrom(source, mNumBuffered);
		return ++mNumBuffered < mBufferLimit;
	}

	/**
	 * Appends data from {@code batch} up to the remaining space this buffer can store. If there
	 * is any remaining data then that data is stored in a overflow buffer and made available
	 * to the next invocation of {@link #consume()}.
	 *
	 * If nothing is buffered and {@code batch} reaches the buffer limit, it is taken as the buffered batch directly.
	 */
	boolean append(SolutionBatch batch) {
		ensureSpace(0);
		assert mBufferedBatch != null;
		// Takes the caller's batch as the buffer without copying. The empty batch just acquired by
		// ensureSpace is released, and the caller gives up ownership of batch.
		if (mNumBuffered == 0 && batch.size() >= mBufferLimit) {
			mNumBuffered =  batch.size();
			mContext.releaseBatch(mBufferedBatch);
			mBufferedBatch = batch;
			return false;
		}
		short toAppend = batch.size();
		// Rows beyond capacity stay in batch as the overflow. For example, with capacity 1024,
		// 1000 buffered and 100 incoming, 24 are copied and the remaining 76 are selected for the
		// next consume.
		if (mNumBuffered + toAppend > mBufferedBatch.batchSize()) {
			toAppend = (short) (mBufferedBatch.batchSize() - mNumBuffered);
			mBufferedBatch.copyFrom(batch, (short) 0, mNumBuffered, toAppend);
			mNumBuffered = mBufferedBatch.batchSize();
			batch.select(toAppend);
			mOverflowBatch = batch;
			return false;
		} else {
			mBufferedBatch.copyFrom(batch, (short) 0, mNumBuffered, toAppend);
			mNumBuffered += toAppend;
			// All rows were copied, so the source batch is released here; the caller must not
			// reuse it.
			mContext.releaseBatch(batch);
			return mNumBuffered < mBufferLimit;
		}
	}
	
	public void reset() {
		// Buffered rows are discarded, so any overflow has to have been consumed first.
		Preconditions.checkState(mOverflowBatch == null);
		mLimiter.recordReset();
		mContext.releaseBatch(mBufferedBatch);
		mBufferedBatch = null;
		mNumBuffered = 0;
	}

	@Override
	public void close() {
		mContext.releaseBatch(mBufferedBatch);
		mContext.releaseBatch(mOverflowBatch);
		mBufferedBatch = null;
		mOverflowBatch = null;
	}
}
