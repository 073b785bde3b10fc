package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.process.Liveness;

/**
 * An interface to represent a specific type of statistics to be computed.
 * 
 */
interface StatisticsComputation<T> {

	/**
	 * Computes the statistics from the index.
	 * 
	 * @param index the index to compute the statistics from
	 * @param check a liveness check to allow for interruption
	 */
	void compute(IndexReader index, Liveness check);

	/**
	 * Reports the statistics to the callbacks.
	 * 
	 * @param index the underlying index
	 * @param updater the callback to report to
	 * @param check a cancellation token
	 */
	void reportResult(IndexReader index, StatisticsBuildCallbacks<?, ?> updater, CancelCheck check);
}
