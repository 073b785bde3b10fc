/*
 * Forwards memory-operation events to a collector tracker after checking the execution monitor.
 * Starting an operation, moving to its next step or spilling therefore throws as soon as the query
 * is cancelled.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.trackers;

import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractOperator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;

/**
 * The tracker of the memory-managed collections of a query: it passes the events to the tracker collecting the
 * memory metrics of the operator, and checks at each step of an operation whether the query was cancelled, so that a
 * long sort or spill stops when the query is cancelled or times out.
 */
public final class GlobalTracker extends OperationTracker.Delegate {

	private final ExecutionMonitor mMonitor;

	/**
	 * @param theMonitor   the monitor of the query execution
	 * @param theCollector the tracker receiving the events, e.g. the memory metrics of the operator
	 */
	public GlobalTracker(final ExecutionMonitor theMonitor, final OperationTracker theCollector) {
		super(theCollector);
		mMonitor = theMonitor;
	}

	private void checkCancelled() {
		if (mMonitor.isCancelled()) {
			// The thrower builds the exception from the monitor's message, and it must be
			// unchecked because it is thrown from methods that declare none.
			throw AbstractOperator.CANCELLATION_THROWER.apply(mMonitor.getCancellationMessage());
		}
	}

	@Override
	public void onStart(final OperationType theOperationType) {
		// Checking before delegating means the collector never records an event that the
		// cancellation aborted.
		checkCancelled();
		super.onStart(theOperationType);
	}

	@Override
	public void onNext(final OperationType theOperationType) {
		checkCancelled();
		super.onNext(theOperationType);
	}

	@Override
	public void onSpilling(final long theBytes) {
		checkCancelled();
		super.onSpilling(theBytes);
	}
}
