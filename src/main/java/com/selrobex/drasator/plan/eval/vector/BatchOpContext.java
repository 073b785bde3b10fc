/*
 * Per-query settings shared by batch operators. It is built once from the execution context, fixes
 * the batch row count, and picks a heap or memory-managed sequence provider. It then hands out new
 * batches of that size and forwards dictionary and memory lookups to the execution context.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.memory.memoryblock.MemoryContext;

import java.util.Set;

/**
 * The context of the batch (vectorized) operators of a query: the execution context, the size of the batches, and
 * the provider of the batch collections (on the heap, or memory-managed when memory management is enabled).
 */
public final class BatchOpContext {

	private final ExecutionContext mExecutionContext;

	private final short mBatchSize;

	private final BatchSequenceProvider mBatchSequence;

	public BatchOpContext(final ExecutionContext theExecutionContext) {
		mExecutionContext = theExecutionContext;
		// The batch size is read once here, so a later change to the setting in the execution
		// context does not affect batches acquired from this context.
		mBatchSize = theExecutionContext.get(ExecutionContext.BARQ_BATCH_MAX_SIZE);
		// The provider choice is fixed at construction, while isMemoryManagementEnabled below asks
		// the execution context again on every call.
		mBatchSequence = theExecutionContext.isMemoryManagementEnabled()
		                 ? BatchSequenceProvider.managed()
		                 : BatchSequenceProvider.heap();
	}

	public ExecutionContext getExecutionContext() {
		return mExecutionContext;
	}

	/**
	 * @return the number of rows of a batch
	 */
	public short batchSize() {
		return mBatchSize;
	}

	/**
	 * @param theVars the variables of the batch
	 * @return a new batch for the given variables, of {@link #batchSize()} rows
	 */
	public SolutionBatch acquireBatch(final Set<Integer> theVars) {
		// Each call allocates a new batch of batchSize rows.
		return new SolutionBatch(theVars, mBatchSize);
	}

	/**
	 * Gives back a batch that is no longer used. Batches are not pooled: the batch is left to the garbage collector.
	 *
	 * @param theBatch the batch
	 */
	public void releaseBatch(final SolutionBatch theBatch) {
		// batches are not reused
	}

	/**
	 * @return the provider of the sorted sequences, distinct filters and tables of batches
	 */
	public BatchSequenceProvider getBatchSequence() {
		return mBatchSequence;
	}

	public MappingDictionary getMappings() {
		return mExecutionContext.getMappings();
	}

	public MemoryContext getMemoryContext() {
		return mExecutionContext.getMemoryContext();
	}

	public boolean isMemoryManagementEnabled() {
		return mExecutionContext.isMemoryManagementEnabled();
	}
}
