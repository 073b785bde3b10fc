/*
 * A TxLog whose append always returns true, so a record is never asked for again; flush and close
 * do nothing.
 */
package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

/**
 * A {@link TxLog} that keeps nothing: every record is accepted and dropped.
 */
final class NoOpTxLog implements TxLog {

	@Override
	public boolean append(final TxLogRecord theRecord) {
		return true;
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
