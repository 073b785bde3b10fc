/*
 * Drops rows whose serialized variable values were already seen. Each selected row of a batch is
 * serialized and inserted into a memory-managed hash set whose comparator covers all the given
 * variables. filter moves the surviving rows to the front of the batch's selection and adds their
 * count to mSize. reset and mayReset use mSize to decide when to clear the set, and close disposes
 * it.
 */
package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.hashtable.DefaultHashSet;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;

import java.io.IOException;
import java.util.Set;

/**
 * Finds the output after filtering out duplicate rows
 */
public class MMDistinctBatchFilter implements DistinctBatchFilter {

	/**
	 * mayReset clears the set only once more than this many distinct rows have been recorded since
	 * the last clear.
	 */
	private static final long RESET_THRESHOLD = 32_000;

	private final HashSet mManagedSet;
	private final SolutionBatchByteReader mByteReader;
	/**
	 * Distinct rows inserted since the last clear; zero lets reset skip clearing a set that
	 * nothing was added to.
	 */
	private int mSize = 0;

	public MMDistinctBatchFilter(ExecutionContext cxt, Set<Integer> theSetVars, OperationTracker theTracker, long theDistinctSolutionsCount) {
		this(cxt.getMemoryContext(), cxt.get(MemoryOptions.SPILLING_BUF), theSetVars, theTracker, theDistinctSolutionsCount);
	}

	public MMDistinctBatchFilter(MemoryContext ctx, int theSpillingBufferSize, Set<Integer> theSetVars, OperationTracker theTracker, long theDistinctSolutionsCount) {


		mByteReader = SolutionBatchByteReader.allKeys(theSetVars);
		final Comparator aComparator = SimpleComparator.allKeys(theSetVars.size());

		// A positive distinct-count estimate sizes the set up front after a cast to int; zero or a
		// negative value leaves the set at its default sizing.
		mManagedSet = theDistinctSolutionsCount > 0 ?
					  new DefaultHashSet(theSpillingBufferSize, ctx, aComparator, (int)(theDistinctSolutionsCount), theTracker) :
					  new DefaultHashSet(theSpillingBufferSize, ctx, aComparator, theTracker);

		// The set must be created here before filter can call putIfAbsent on it.
		mManagedSet.createHashSet();
	}

	@Override
	public short filter(SolutionBatch batch, short start, short end, short initOut) throws OperatorException {

		try {
			short outIdx = initOut;
			short[] selection = batch.getRWSelection();
			mByteReader.setBatch(batch);
			// Surviving rows overwrite selection slots from initOut upward. Because outIdx never
			// grows faster than row, unread slots stay intact as long as initOut is at most start.
			for (short row = start; row < end; row++) {
				mByteReader.serializeRow(row);
				// putIfAbsent returns true only for a row not yet in the set, so each distinct row
				// survives once until the next clear.
				if (mManagedSet.putIfAbsent(mByteReader)) {
					
					selection[outIdx++] = selection[row];
				}
			}

			final int remain = outIdx - initOut;
			mSize+=remain;
			// Returns how many rows were kept, not the new end index; e.g. initOut 0 with three
			// new rows returns 3.
			return (short) (remain);
		}
		catch (IOException e) {
			throw new OperatorException(e);
		}
	}

	@Override
	public void reset() {

		if (mSize > 0) {
			mManagedSet.reset();
			mSize=0;
		}
	}

	@Override
	public void mayReset() {

		// After such a clear, a row equal to one kept earlier is kept again.
		if (mSize > RESET_THRESHOLD)
			reset();
	}

	@Override
	public void close() {

		mManagedSet.dispose();
	}
}
