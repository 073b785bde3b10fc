/*
 * Collects solution rows into a memory-managed long-optimized array and replays them as batches,
 * with skipping ahead by a long value. The Builder serializes every row of each added batch into
 * the array, which compares ascending on the long at the sort key column's offset. build hands the
 * array, the row count and the shared byte reader to a new sequence and forgets the array. The
 * sequence reads entries through a skipping iterator into pooled batches, closes the iterator once
 * it is exhausted or a skip fails, and reopens it on reset. A builder that received no rows yields
 * a sequence whose iterator is null from the start.
 */
package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.sorted.LongOptimizedSortableArrayImpl;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.collection.SortedBatchSequence;

import java.io.IOException;
import java.util.Set;

public class MMRowSortedBatchSequence implements SortedBatchSequence {

	private final BatchOpContext mContext;
	private final Set<Integer> mOutputVars;
	private final SolutionBatchByteReader mByteReader;
	private final LongOptimizedSortableArrayImpl mArray;
	/**
	 * Null when no rows were ever added, and also after exhaustion or a failed skip, until reset
	 * reopens it.
	 */
	private LongOptimizedSkippingIterator mSkippingIterator;
	/**
	 * Total rows added across all builder batches; size reports it no matter how far iteration has
	 * gone.
	 */
	private final int mNumRows;

	private MMRowSortedBatchSequence(BatchOpContext theContext, Set<Integer> inputVars, LongOptimizedSortableArrayImpl arr, SolutionBatchByteReader io, int numRows) {

		mContext = theContext;
		mOutputVars = inputVars;
		mByteReader = io;
		mArray = arr;
		mNumRows = numRows;
		mSkippingIterator = mArray != null ? mArray.getSkippingTapeIterator() : null;
	}

	@Override
	public Set<Integer> getVars() {

		return mOutputVars;
	}

	@Override
	public SolutionBatch next() {
		if (mSkippingIterator == null) {
			return null;
		}
		// Fills a freshly acquired batch up to its capacity; a partial batch means the data ran
		// out during this call.
		SolutionBatch aBatch = mContext.acquireBatch(mOutputVars);
		final short batchSize = aBatch.batchSize();

		short outIdx = 0;

		try {
			mByteReader.setBatch(aBatch);
			while(outIdx < batchSize) {
				if (mSkippingIterator.hasNext()) {
					final TapeElementInput input = mSkippingIterator.next();
					mByteReader.deserializeRow(outIdx++, input);
				}
				else {
					//array iterator became exhausted,
					//we do not need it any more.
					mSkippingIterator.close();
					mSkippingIterator = null;
					break;
				}
			}
		}
		catch (IOException theE) {
			// Returns the batch to the pool before rethrowing, so a failed read does not keep it.
			mContext.releaseBatch(aBatch);
			throw Utilities.rethrow(theE);
		}

		// Reached when the iterator ran out on its first hasNext check, so the caller gets null
		// instead of an empty batch.
		if(outIdx == 0) {
			//nothing has been read
			mContext.releaseBatch(aBatch);
			return null;
		}
		// Selects rows 0 to outIdx; e.g. a capacity of 1024 with 300 entries left gives a 300-row
		// batch, and the next call returns null.
		aBatch.select(0, outIdx);
		return aBatch;
	}

	@Override
	public boolean skipTo(long value) {
		if (mSkippingIterator != null) {

			// A failed skip closes and drops the iterator, so later next calls return null until
			// reset.
			if (mSkippingIterator.skipTo(value)) {
				return true;
			}
			else {
				AutoCloser.close(mSkippingIterator);
				mSkippingIterator = null;
			}
		}

		return false;
	}

	@Override
	public void reset() {
		if (mSkippingIterator != null) {
			mSkippingIterator.reset();
		}
		else if (mArray != null) {
			// Once the iterator has been dropped, a new one over the same array restarts
			// iteration.
			mSkippingIterator = mArray.getSkippingTapeIterator();
		}
	}

	@Override
	public int size() {
		return mNumRows;
	}

	@Override
	public void close() {

		if (mArray != null) {
			AutoCloser.close(mSkippingIterator, mArray::dispose);
		}
	}

	public static class Builder implements SortedBatchSequence.Builder {

		private final BatchOpContext mContext;
		private final Set<Integer> mOutputVars;
		private final SolutionBatchByteReader mByteReader;
		private final OperationTracker mTracker;
		private final int mSortKey;
		private LongOptimizedSortableArrayImpl mArray;
		private int mNumRows = 0;

		public Builder(BatchOpContext theContext, Set<Integer> inputVars, int theSortKey, OperationTracker theTracker) {

			mContext = theContext;
			mOutputVars = inputVars;
			mSortKey = theSortKey;
			mTracker = theTracker;

			mByteReader = SolutionBatchByteReader.allKeys(mOutputVars);
		}

		/**
		 * Allocated lazily on the first add, so a builder that never receives a batch builds an
		 * empty sequence.
		 */
		private void initArray() {

			if (mArray == null) {
				mArray = new LongOptimizedSortableArrayImpl(MemoryOptions.SPILLING_BUF.getDefaultValue(), mContext.getMemoryContext(), SortOrder.ASC, LongComparator.DEFAULT, mTracker);
				mArray.createArray();
				// Points the ordering at the sort variable's column position within the serialized
				// row layout.
				mArray.setComparableLongOffset(mByteReader.getColumnOffset(mSortKey));
			}
		}

		@Override
		public void add(SolutionBatch batch) throws OperatorException {

			try {
				initArray();
				mByteReader.setBatch(batch);
				for (short i = 0; i < batch.size(); i++) {
					mByteReader.serializeRow(i);
					mArray.append(mByteReader);
				}
				mNumRows+=batch.size();
			}
			catch (IOException theE) {
				throw new OperatorException(theE);
			}
		}

		@Override
		public SortedBatchSequence build() {
			final LongOptimizedSortableArrayImpl arr = mArray;
			// Clearing the field passes ownership to the sequence, so the builder's close no
			// longer disposes the array.
			mArray = null;
			return new MMRowSortedBatchSequence(mContext, mOutputVars, arr, mByteReader, mNumRows);
		}

		@Override
		public void close() {

			if (mArray != null) {
				mArray.dispose();
			}
		}
	}
}
