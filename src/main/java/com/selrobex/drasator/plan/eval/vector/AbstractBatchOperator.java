/*
 * Shared base of the batch operators: holds the operator's batch context, a closed flag and the
 * memory metrics collector. Subclasses get a tracker for each tracked collection from
 * addCanceller. The first such call registers the operator with the execution context, and later
 * calls reuse that collector, so getMemoryMetrics reports the EMPTY collector's metrics until a
 * collection is tracked.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.GlobalTracker;
import com.selrobex.memory.structure.OperationTracker;

import java.util.Collections;
import java.util.Set;

/**
 * Base of the batch operators: holds the context and collects the memory metrics of the operator.
 */
public abstract class AbstractBatchOperator implements BatchOperator {

	protected final BatchOpContext mContext;

	/**
	 * Collects the memory used by the collections of this operator; set by the first {@link #addCanceller()}.
	 */
	/* package */ MemoryMetricCollector mMemMetricsCollector = MemoryMetricCollector.EMPTY;

	private boolean mClosed = false;

	protected AbstractBatchOperator(final BatchOpContext theContext) {
		mContext = theContext;
	}

	@Override
	public BatchOpContext getContext() {
		return mContext;
	}

	/**
	 * By default an operator binds no variable of its own.
	 */
	@Override
	public Set<Integer> getBoundVars() {
		return Collections.emptySet();
	}

	/**
	 * Registers the memory tracker of this operator with the execution context (once) and returns a tracker for a
	 * collection of this operator, which reports its memory to the operator and stops it when the query is
	 * cancelled.
	 *
	 * @return the tracker
	 */
	protected final OperationTracker addCanceller() {
		final ExecutionContext aContext = mContext.getExecutionContext();
		// The collector is compared by identity with the EMPTY sentinel, so registration happens
		// once per operator; each call still builds a new GlobalTracker over the same monitor and
		// collector.
		if (mMemMetricsCollector == MemoryMetricCollector.EMPTY) {
			mMemMetricsCollector = aContext.registerMemoryTracker(this);
		}

		return new GlobalTracker(aContext.getMonitor(), mMemMetricsCollector);
	}

	@Override
	public OperatorMemoryMetrics getMemoryMetrics() {
		return mMemMetricsCollector.getMemoryMetrics();
	}

	@Override
	public void closeNonRecursively() {
		// nothing to close by default
	}

	/**
	 * @return whether {@link #close()} was called
	 */
	public boolean isClosed() {
		return mClosed;
	}

	@Override
	public void close() {
		// Only sets the flag; AbstractScanBatchOp, for one, closes its iterator first and then
		// calls this.
		mClosed = true;
	}
}
