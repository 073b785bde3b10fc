package com.selrobex.drasator.plan.eval;

import com.selrobex.memory.structure.OperationTracker;

/**
 * Memory metrics collector for the operator.
 *
 */
public interface MemoryMetricCollector extends OperationTracker {

	/**
	 * A collector that always reports the all-zero OperatorMemoryMetrics.EMPTY.
	 */
	MemoryMetricCollector EMPTY = () -> OperatorMemoryMetrics.EMPTY;

	/**
	 * @return the metrics describing memory usage, spilling and acquired memory
	 */
	OperatorMemoryMetrics getMemoryMetrics();

}
