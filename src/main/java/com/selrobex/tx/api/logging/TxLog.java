/*
 * Append-only log contract. append may refuse a record, in which case the caller must append it
 * again. flush makes the appended records durable, and close ends the log.
 */
package com.selrobex.tx.api.logging;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * <p>
 * A transaction log: the {@link TxLogRecord records} of the steps of transactions are appended to it in the order
 * they happen, so that a transaction interrupted by a failure can be recovered from it.
 * </p>
 */
public interface TxLog extends Flushable, Closeable {

	/**
	 * Append a record to the log.
	 *
	 * @param theRecord the record
	 * @return {@code true} if the record was written, {@code false} if the log could not take it (for example because
	 *         it was rotated first), in which case the record must be appended again
	 * @throws IOException if the record cannot be written
	 */
	boolean append(TxLogRecord theRecord) throws IOException;

	/**
	 * Make every appended record durable
	 *
	 * @throws IOException if writing fails
	 */
	@Override
	void flush() throws IOException;

	@Override
	void close() throws IOException;
}
