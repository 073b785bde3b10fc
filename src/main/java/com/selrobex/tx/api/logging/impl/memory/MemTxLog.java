/*
 * Keeps transaction log records in memory as serialized byte arrays. Each record is encoded with
 * the V3 default format on append, and a fresh record object is decoded on every peek, removeFirst
 * or iteration step. Records stay in append order, so index 0 is the oldest. Closing only sets a
 * flag that makes later append and flush throw IllegalStateException; reads and clear keep working
 * afterwards.
 */
package com.selrobex.tx.api.logging.impl.memory;

import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.ByteArrayDataOutput;
import shadow.com.google.common.google.common.io.ByteStreams;

public final class MemTxLog implements TxLog, Iterable<TxLogRecord> {

	/**
	 * The format used to read/write data
	 */
	private final LogFormat mLogFormat = DefaultLogFormat.V3;

	/**
	 * The actual log data
	 */
	private final List<byte[]> mLogRecords = Lists.newArrayList();

	private boolean mClosed = false;

	public TxLogRecord peek() {
		// On an empty log this throws IndexOutOfBoundsException instead of returning null.
		Preconditions.checkElementIndex(0, mLogRecords.size());

		return read(mLogRecords.get(0));
	}

	@Override
	public Iterator<TxLogRecord> iterator() {
		// Decoding is lazy: each element is read from its bytes only when the iterator reaches it,
		// so every pass yields new record objects.
		return Iterators.transform(mLogRecords.iterator(), this::read);
	}

	@VisibleForTesting
	public synchronized TxLogRecord removeFirst() {
		return read(mLogRecords.remove(0));
	}

	@VisibleForTesting
	public synchronized boolean isEmpty() {
		return mLogRecords.isEmpty();
	}

	public synchronized void clear() {
		mLogRecords.clear();
	}

	@Override
	public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
		if (mClosed) {
			// The check runs before encoding, so a closed log rejects the record without storing
			// anything.
			throw new IllegalStateException("Cannot append to a closed log");
		}

		ByteArrayDataOutput aOut = ByteStreams.newDataOutput();

		mLogFormat.writeTo(theRecord, aOut);

		mLogRecords.add(aOut.toByteArray());

		return true;
	}

	@Override
	public void flush() throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot flush a closed log");
		}

		// no-op
	}

	@Override
	public void close() throws IOException {
		mClosed = true;
	}


	/**
	 * Decoding failures, checked or not, surface as a RuntimeException wrapping the cause, because
	 * the iterator's transform function cannot throw checked exceptions.
	 */
	private TxLogRecord read(final byte[] theBytes) {
		try {
			return mLogFormat.readFrom(ByteStreams.newDataInput(theBytes));
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
