package com.selrobex.tx.api.logging;

/**
 * Receives the records of a log as they are read, in log order.
 */
@FunctionalInterface
public interface LogHandler {

	/**
	 * Handle the next record of the log
	 *
	 * @param theRecord the record
	 */
	void handleRecord(TxLogRecord theRecord);
}
