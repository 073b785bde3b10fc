package com.selrobex.tx.api;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out the internal ids of transactions and resource transactions. Ids are unique within the process and never
 * {@link com.selrobex.tx.api.logging.TxLogRecord#NO_ID}.
 */
public final class TxIdGenerator {

	private static final AtomicLong ID = new AtomicLong(System.currentTimeMillis());

	private TxIdGenerator() {
		throw new AssertionError();
	}

	public static long nextId() {
		return ID.incrementAndGet();
	}
}
