package com.selrobex.drasator.index;

/**
 * When the statistics of a bulk-loaded database are computed.
 */
public enum StatisticsStrategy {
	/**
	 * While the database is created; it is online with its statistics
	 */
	Sync,
	/**
	 * In the background once the database is created
	 */
	Async,
	/**
	 * Not computed on creation; the database starts with empty statistics
	 */
	Skip
}
