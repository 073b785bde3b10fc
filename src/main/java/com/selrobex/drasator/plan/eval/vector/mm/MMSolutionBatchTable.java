/*
 * Stores serialized solution rows in a memory-managed hash table keyed on the key variables and
 * answers per-row lookups with reusable batch sequences. The Builder serializes each added row as
 * key columns plus all output columns, puts it in the table and releases the batch. build then
 * either wraps the table or returns EMPTY when nothing was added. Lookups start the table once,
 * serialize only the key columns of the probe row and hand the resulting tape iterator to one
 * shared TableBatchSequence. That sequence deserializes matching entries back into full output
 * batches, and each new lookup replaces the iterator of the sequence returned before.
 */
package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashTable;
import com.selrobex.memory.structure.impl.hashtable.iterator.HashTableTapeIterator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.vector.BatchOpContext;
import com.selrobex.drasator.plan.eval.vector.BatchSizeLimiter;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 *
 * A streaming table implementation backed by a hash table.
 */
public final class MMSolutionBatchTable implements SolutionBatchTable {

	private final BatchOpContext mContext;
	private final ImmutableSet<Integer> mOutputVars;
	/**
	 * Serializes only the key columns of a probe row, in the same key layout the builder wrote.
	 */
	private final SolutionBatchByteReader mLookupByteReader;
	/**
	 * Built with the same key and variable sets as the builder's reader, so it reads stored
	 * entries back into rows over all output variables.
	 */
	private final SolutionBatchByteReader mDeserializer;
	@Nonnull
	private final DefaultHashTable mTable;
	/**
	 * One instance serves every lookup, so a caller must finish reading one result before issuing
	 * the next lookup.
	 */
	private final TableBatchSequence mSolutionSequence = new TableBatchSequence();
	/**
	 * Set by the first lookup so that mTable.start runs only once and before any lookUpByKey or
	 * contains call.
	 */
	private boolean mStarted;

	private MMSolutionBatchTable(BatchOpContext theContext, Set<Integer> allVars, Set<Integer> keyVars, DefaultHashTable table) {

		mContext = theContext;
		mOutputVars = ImmutableSet.copyOf(allVars);
		mLookupByteReader = SolutionBatchByteReader.multiKey(keyVars, keyVars);
		mDeserializer = SolutionBatchByteReader.multiKey(keyVars, allVars);
		mTable = Preconditions.checkNotNull(table, "hash table must be supplied");
	}

	private class TableBatchSequence implements BatchSequence {

		private HashTableTapeIterator mTableIt;
		private final BatchSizeLimiter mLimiter = new BatchSizeLimiter();

		TableBatchSequence() {

		}

		@Override
		public Set<Integer> getVars() {

			return mOutputVars;
		}

		public void setTapeIterator(HashTableTapeIterator iter) {

			mTableIt = iter;
			// Tells the limiter that a new result stream begins, so batch sizing starts over for
			// it.
			mLimiter.recordReset();
		}

		@Override
		public SolutionBatch next() {

			assert mTableIt != null;

			try {

				SolutionBatch batch = null;
				// The limiter picks this call's row limit based on the context's batch size.
				short batchSize = mLimiter.recordNext(mContext.batchSize());

				short row = 0;
				while (mTableIt.hasNext()) {

					// A batch is acquired only once a match exists, so an exhausted or empty
					// result returns null without taking a pooled batch.
					if (batch == null) {
						batch = mContext.acquireBatch(mOutputVars);
						mDeserializer.setBatch(batch);
					}

					mDeserializer.deserializeRow(row++, mTableIt.next());
					// Stops once the limit is reached; the remaining matches are returned by the
					// next call.
					if (row == batchSize) {
						break;
					}
				}


				if (batch != null) {
					batch.select(0, row);
				}

				return batch;
			}
			catch (IOException e) {
				throw Utilities.rethrow(e);
			}
		}

		@Override
		public void close() {

			// Leaves mTableIt null, so next must not be called again until a new lookup sets an
			// iterator.
			CloseableIterator.closeQuietly(mTableIt);
			mTableIt = null;
		}
	}

	@Override
	@Nonnull
	public BatchSequence lookup(Solution solution) {

		return compatibleWith(solution);
	}

	@Override
	@Nonnull
	public BatchSequence compatibleWith(Solution solution) {

		if (!mStarted) {
			mTable.start();
			mStarted = true;
		}

		// Only SolutionBatch.Row solutions are accepted; any other Solution fails this cast with a
		// ClassCastException.
		final SolutionBatch.Row row = (SolutionBatch.Row)solution;
		mLookupByteReader.setBatch(row.batch());
		mLookupByteReader.serializeRowIndex(row.index());

		mSolutionSequence.setTapeIterator(mTable.lookUpByKey(mLookupByteReader));
		return mSolutionSequence;
	}

	@Override
	public void containsCompatible(SolutionBatch theBatch, BatchContainsConsumer handle) {

		if (!mStarted) {
			mTable.start();
			mStarted = true;
		}

		final short size = theBatch.size();
		mLookupByteReader.setBatch(theBatch);

		for (short inRowIdx = 0; inRowIdx < size; inRowIdx++) {
			mLookupByteReader.serializeRow(inRowIdx);
			// The handler gets, for each input row index, the table's contains answer for that
			// row's key.
			handle.call(inRowIdx, mTable.contains(mLookupByteReader));
		}
	}

	@Override
	public void compatibleWith(SolutionBatch theBatch, BatchConsumer handle) throws OperatorException {

		if (!mStarted) {
			mTable.start();
			mStarted = true;
		}

		final short size = theBatch.size();
		mLookupByteReader.setBatch(theBatch);
		// One Row view is moved to each input row in turn, so the handler must not keep it past
		// its call.
		SolutionBatch.Row row = theBatch.getRow();

		for (short inRowIdx = 0; inRowIdx < size; inRowIdx++) {
			mLookupByteReader.serializeRow(inRowIdx);
			row.setRow(inRowIdx);

			// The handler receives the same shared sequence every time, now positioned on this
			// row's matches.
			mSolutionSequence.setTapeIterator(mTable.lookUpByKey(mLookupByteReader));
			handle.call(inRowIdx, row, mSolutionSequence);
		}
	}

	@Override
	public boolean couldBeEmpty() {
		return mTable == null;
	}

	@Override
	public void close() {

		// Closes the shared sequence's iterator before the table it reads from is disposed.
		mSolutionSequence.close();
		if (mTable != null) {
			mTable.dispose();
		}
	}

	public static class Builder implements SolutionBatchTable.Builder {

		private final BatchOpContext mContext;
		private final Set<Integer> mOutputVars;
		private final SolutionBatchByteReader mByteReader;
		private final OperationTracker mTracker;
		private final Set<Integer> mKeyVars;
		private final int mEstimatedCount;
		private DefaultHashTable mTable;

		public Builder(BatchOpContext theContext, Set<Integer> inputVars, Set<Integer> keyVars, int estimatedCount, OperationTracker theTracker) {

			mContext = theContext;
			mOutputVars = inputVars;
			mKeyVars = keyVars;
			mEstimatedCount = estimatedCount;
			mTracker = theTracker;

			// Writes the key columns followed by all input variables, the layout that
			// mDeserializer reads back.
			mByteReader = SolutionBatchByteReader.multiKey(keyVars, mOutputVars);
		}

		private void initTable() {

			if (mTable == null) {
				// Created on the first add, with a comparator and hashers over the key prefix
				// only, and sized by the estimated count.
				mTable = new DefaultHashTable(MemoryOptions.SPILLING_BUF.getDefaultValue(), mContext.getMemoryContext(),
											  SimpleComparator.hashTableUse(mKeyVars.size()), mEstimatedCount, mTracker);
				mTable.createHashTable();
			}
		}

		@Override
		public void add(SolutionBatch batch) throws OperatorException {

			try {
				initTable();
				mByteReader.setBatch(batch);
				for (short i = 0; i < batch.size(); i++) {
					mByteReader.serializeRow(i);
					mTable.put(mByteReader);
				}
				// The batch is released after copying, so callers must not use it once add
				// returns.
				mContext.releaseBatch(batch);
			}
			catch (IOException theE) {
				throw new OperatorException(theE);
			}
		}

		@Override
		public SolutionBatchTable build() {

			final DefaultHashTable table = mTable;
			// Clearing the field hands the table to the new instance, so the builder's close will
			// not dispose it.
			mTable = null;

			if (table == null) {
				return EMPTY;
			}
			return new MMSolutionBatchTable(mContext, mOutputVars, mKeyVars, table);
		}

		@Override
		public void close() {

			if (mTable != null) {
				mTable.dispose();
			}
		}
	}
}
