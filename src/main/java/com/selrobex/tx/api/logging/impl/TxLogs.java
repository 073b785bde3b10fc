package com.selrobex.tx.api.logging.impl;

import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogBuilder;
import com.selrobex.tx.api.logging.impl.memory.MemTxLog;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableCollection;

/**
 * Utilities for creating {@link TxLog}s and {@link LogHandler}s.
 */
public final class TxLogs {
	private TxLogs() {
		// This class has only static members and is never instantiated, not even through
		// reflection.
		throw new AssertionError();
	}

	/**
	 * Create a do-nothing {@link TxLog} for when no record needs to be kept.
	 *
	 * @return an no operation log
	 */
	public static TxLog noOp() {
		return new NoOpTxLog();
	}

	/**
	 * Create a simple {@link TxLog} that keeps the entire log in memory.
	 *
	 * @return an in memory log
	 */
	public static MemTxLog memory() {
		return new MemTxLog();
	}

	public static DiskTxLogBuilder buildDiskLog() {
		return new DiskTxLogBuilder();
	}


	/**
	 * T is not checked against what the builder produces. get() casts without a check, so a
	 * mismatch shows up as a ClassCastException at the caller.
	 */
	public static <T extends Collection<TxLogRecord>> CollectionLogHandler<T> collectingHandler(ImmutableCollection.Builder<TxLogRecord> theCollection) {
		return new CollectionLogHandler<>(theCollection);
	}

	public static class CollectionLogHandler<T extends Collection<TxLogRecord>> implements LogHandler {
		private final ImmutableCollection.Builder<TxLogRecord> mBuilder;

		private CollectionLogHandler(ImmutableCollection.Builder<TxLogRecord> theBuilder) {
			mBuilder = theBuilder;
		}

		@Override
		public void handleRecord(final TxLogRecord theRecord) {
			// Records go straight into the builder the caller passed in. The builder is not
			// copied.
			mBuilder.add(theRecord);
		}

		public T get() {
			// Each call builds a new collection from every record added so far.
			return (T) mBuilder.build();
		}
	}
}
