package com.selrobex.drasator;

/**
 * What a query does when it uses up the memory it may take.
 */
public enum QueryMemoryExceedsStrategy {

	/**
	 * Write what does not fit to disk and go on
	 */
	SPILL_TO_DISK,

	/**
	 * Stop the query
	 */
	FINISH_QUERY_EXECUTION
}
