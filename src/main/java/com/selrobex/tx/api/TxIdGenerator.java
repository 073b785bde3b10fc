/*
 * Static counter of internal ids shared by every caller in the process. incrementAndGet gives
 * concurrent callers distinct ids.
 */
package com.selrobex.tx.api;

import com.selrobex.tx.api.logging.TxLogRecord;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the internal ids of transactions and resource transactions, 1, 2, 3 and so on: unique within the process and never
 * {@link TxLogRecord#NO_ID}.
 */
public final class TxIdGenerator {

	/**
	 * The counter starts at NO_ID, so the first id handed out is NO_ID + 1 and NO_ID itself is
	 * never returned.
	 */
	private static final AtomicLong ID = new AtomicLong(TxLogRecord.NO_ID);

	private TxIdGenerator() {
		throw new AssertionError();
	}

	public static long nextId() {
		return ID.incrementAndGet();
	}
}
