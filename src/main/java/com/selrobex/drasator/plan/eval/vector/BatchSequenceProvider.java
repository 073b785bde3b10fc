package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;
import com.selrobex.drasator.plan.eval.vector.collection.FastDistinctBatchFilter;
import com.selrobex.drasator.plan.eval.vector.collection.SimpleSolutionBatchTable;
import com.selrobex.drasator.plan.eval.vector.collection.SimpleSortedBatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;
import com.selrobex.drasator.plan.eval.vector.collection.SortedBatchSequence;
import com.selrobex.drasator.plan.eval.vector.mm.MMDistinctBatchFilter;
import com.selrobex.drasator.plan.eval.vector.mm.MMRowSortedBatchSequence;
import com.selrobex.drasator.plan.eval.vector.mm.MMSolutionBatchTable;

import java.util.Set;

/**
 * Provider for a {@link SortedBatchSequence}, {@link SolutionBatchTable} and {@link DistinctBatchFilter}. Useful to plugin different underlying implementations.
 * 
 */
public interface BatchSequenceProvider {

	/**
	 * Returns a sorted batch sequence for the given {@code inputVars}, sorted by {@code theSortKey}.
	 * This method returns a builder, because additional configuration of the sequence may be required.
	 * @param theContext The context for the new sequence.
	 * @param inputVars The input variables (the bound and all variables which should be part of the output)
	 * @param theSortKey The {@code int} variable ID to sort on prior to building the sequence
	 * @param theTracker An operation tracker.
	 * @return The {@link SortedBatchSequence} builder.
	 */
	SortedBatchSequence.Builder sorted(BatchOpContext theContext, Set<Integer> inputVars, int theSortKey, OperationTracker theTracker);

	/**
	 * Returns a filter for removing duplicate solutions from arriving batches.
	 * Since the filter needs to operate over multiple batches, some {@code distinctSolutionsCount} should be provided, which is a guess
	 * for the total number of distinct records to be seen in the filter.
	 *
	 * @param theContext The context for the new filter.
	 * @param inputVars The input variables (the bound and all variables which should be part of the output)
	 * @param theTracker An operation tracker.
	 * @param distinctSolutionsCount The estimated number of distinct solutions which will be seen in the sequence.
	 * @return A distinct batch filter.
	 */
	DistinctBatchFilter distinct(BatchOpContext theContext, Set<Integer> inputVars, OperationTracker theTracker, long distinctSolutionsCount);

	/**
	 * Returns a batched solution table which can be used for joining. {@code keyVars} will be used as the comparator
	 * equality key while {@code inputVars} is the rest of the output vars.
	 * This method returns a builder, because additional configuration of the table may be required.
	 * @param theContext The context for the new table.
	 * @param inputVars The input variables (the bound and all variables which should be part of the output)
	 * @param keyVars The join key variables.
	 * @param estimatedCount A guess at the number of records to be placed in the table, so the table can be pre-sized accordingly.
	 * @param theTracker An operation tracker.
	 * @return A solution batch table builder.
	 */
	SolutionBatchTable.Builder table(BatchOpContext theContext, Set<Integer> inputVars, Set<Integer> keyVars, int estimatedCount, OperationTracker theTracker);

	/**
	 * Returns an implementation of the {@code BatchSequenceProvider} which uses the Java {@code HEAP} for all constructs.
	 */
	static BatchSequenceProvider heap() {
		// The heap variants ignore the operation tracker for sorted sequences and distinct
		// filters, and ignore the context for distinct filters, so none of that memory is reported
		// to the tracker.
		return new BatchSequenceProvider() {
			@Override
			public SortedBatchSequence.Builder sorted(BatchOpContext theContext, Set<Integer> inputVars, int theSortKey, OperationTracker theTracker) {
				return new SimpleSortedBatchSequence.Builder(theContext, inputVars, theSortKey);
			}

			@Override
			public DistinctBatchFilter distinct(BatchOpContext theContext, Set<Integer> inputVars, OperationTracker theTracker, long distinctSolutionsCount) {
				// The long estimate is narrowed to int here. Values above Integer.MAX_VALUE wrap
				// instead of saturating.
				return new FastDistinctBatchFilter(inputVars, (int)distinctSolutionsCount);
			}

			@Override
			public SolutionBatchTable.Builder table(BatchOpContext theContext, Set<Integer> inputVars, Set<Integer> keyVars, int estimatedCount, OperationTracker theTracker) {
				return new SimpleSolutionBatchTable.Builder(theContext, inputVars, keyVars, estimatedCount, theTracker);
			}
		};
	}

	/**
	 * Returns an implementation of the {@code BatchSequenceProvider} which uses the Drasator Memory Management system for all constructs.
	 */
	static BatchSequenceProvider managed() {
		// Every construct built by this provider receives theTracker, so its memory use can be
		// tracked. The heap provider only does this for tables.
		return new BatchSequenceProvider() {
			@Override
			public SortedBatchSequence.Builder sorted(BatchOpContext theContext, Set<Integer> inputVars, int theSortKey, OperationTracker theTracker) {
				return new MMRowSortedBatchSequence.Builder(theContext, inputVars, theSortKey, theTracker);
			}

			@Override
			public DistinctBatchFilter distinct(BatchOpContext theContext, Set<Integer> inputVars, OperationTracker theTracker, long distinctSolutionsCount) {
				// Unlike the heap variant, the full long estimate is kept, and the execution
				// context is taken from the batch context.
				return new MMDistinctBatchFilter(theContext.getExecutionContext(), inputVars, theTracker, distinctSolutionsCount);
			}

			@Override
			public SolutionBatchTable.Builder table(BatchOpContext theContext, Set<Integer> inputVars, Set<Integer> keyVars, int estimatedCount, OperationTracker theTracker) {
				return new MMSolutionBatchTable.Builder(theContext, inputVars, keyVars, estimatedCount, theTracker);
			}
		};
	}
}
