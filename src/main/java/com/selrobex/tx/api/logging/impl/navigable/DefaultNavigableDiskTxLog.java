/*
 * Wraps a base disk log and indexes the file offsets that each transaction's records occupy, keyed
 * by transaction UUID, so callers can read the byte range covering given transactions. Each
 * successful append records the last record end offset before and after the write. The index is
 * cleared by init, so it only describes records written since the last initialization. Reading
 * bytes requires rotation to be prohibited first, otherwise asInputStream throws
 * IllegalStateException.
 */
package com.selrobex.tx.api.logging.impl.navigable;

import com.selrobex.tx.api.logging.TxLogRecord;
import com.selrobex.tx.api.logging.impl.disk.BaseDiskTxLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public final class DefaultNavigableDiskTxLog implements NavigableDiskTxLog {

	private final BaseDiskTxLog mDiskTxLog;

	/**
	 * Mirrors the last call to prohibit or allow rotation; reads are permitted only while it is
	 * true.
	 */
	private boolean mRotationTemporarilyProhibited;

	/**
	 * One entry per transaction, merging all its records: the begin offset of the first one, plus
	 * the end offset and type of the latest one.
	 */
	private final Map<UUID, RecordOffsetsInLogFile> recordOffsets = new HashMap<>();


	public DefaultNavigableDiskTxLog(final BaseDiskTxLog theDiskTxLog) {
		this.mDiskTxLog = theDiskTxLog;
	}

	@Override
	public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
		final long aLastOffset = mDiskTxLog.getLastRecordEndOffsetInFile();
		if (mDiskTxLog.append(theRecord)) {
			final long aEndOffset = mDiskTxLog.getLastRecordEndOffsetInFile();
			// Example: a Started record written between offsets 100 and 150 creates begin 100, end
			// 150, hasStarted true. A later Done record written between 300 and 340 keeps begin
			// 100 and hasStarted, and sets end to 340 and type to Done. A transaction whose first
			// record here is not Started never gets hasStarted true.
			recordOffsets.compute(theRecord.getUUID(), (k, oldRecord) ->
					oldRecord == null ?
							new RecordOffsetsInLogFile(aLastOffset, aEndOffset, theRecord.getType(),
									theRecord.getType().equals(TxLogRecord.RecordType.Started)) :
							new RecordOffsetsInLogFile(oldRecord.beginOffset, aEndOffset, theRecord.getType(),
									oldRecord.hasStarted));
			return true;
		}
		return false;
	}

	@Nullable
	@Override
	public synchronized Long getRecordBeginOffsetInFile(final UUID theTxId) {
		final RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);
		return recordOffsetsInLogFile != null ? recordOffsetsInLogFile.beginOffset : null;
	}

	@Nullable
	@Override
	public synchronized Long getRecordEndOffsetInFile(final UUID theTxId) {
		final RecordOffsetsInLogFile recordOffsetsInLogFile = recordOffsets.get(theTxId);
		// Only a transaction whose latest record is Done has an end; otherwise the result is null,
		// which getInputStream treats as reading to the last record.
		if (recordOffsetsInLogFile != null &&
				recordOffsetsInLogFile.type.equals(TxLogRecord.RecordType.Done)) {
			return recordOffsetsInLogFile.endOffset;
		} else {
			return null;
		}
	}

	@Override
	public synchronized long getHeaderEndOffsetInFile() {
		return mDiskTxLog.getHeaderEndOffsetInFile();
	}

	@Override
	public synchronized long getLastRecordEndOffsetInFile() {
		return mDiskTxLog.getLastRecordEndOffsetInFile();
	}

	@Override
	public synchronized void prohibitRotationTemporarily() {
		mRotationTemporarilyProhibited = true;
		mDiskTxLog.prohibitRotationTemporarily();
	}

	@Override
	public synchronized void allowRotation() {
		mRotationTemporarilyProhibited = false;
		mDiskTxLog.allowRotation();
	}

	@Override
	public InputStream asInputStream(final long theBeginOffsetInFile, final long theEndOffsetInFile)
			throws IOException {
		// The range is served only while rotation is prohibited, which keeps the offsets pointing
		// into the same file being read.
		if (mRotationTemporarilyProhibited) {
			return mDiskTxLog.asInputStream(theBeginOffsetInFile, theEndOffsetInFile);
		}
		throw new IllegalStateException("Rotation should be prohibited when the log data is read");
	}

	@Override
	public synchronized void flush() throws IOException {
		mDiskTxLog.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		mDiskTxLog.close();
	}

	/**
	 * Get the input stream from the given {@code theStartTxId} to the end of {@code theEndTxId} record.
	 *
	 * @param theStartTxId the start transaction id
	 * @param theEndTxId   the end transaction id
	 * @return the input stream
	 * @throws IOException
	 */
	@Override
	public InputStream getInputStream(final UUID theStartTxId, final UUID theEndTxId) throws IOException {
		final Long aBeginRotated = getRecordBeginOffsetInFile(theStartTxId);
		return getInputStream(aBeginRotated, theEndTxId);
	}

	@Override
	public InputStream getInputStream(@Nullable final Long theRecordBeginOffsetInFile, final UUID theEndTxId)
			throws IOException {

		if (theRecordBeginOffsetInFile == null) {
			return null;
		} else {
			long startOffset = theRecordBeginOffsetInFile;

			final Long endTxBeginOffset = getRecordBeginOffsetInFile(theEndTxId);
			// If the end transaction began earlier than the given start, the range begins at the
			// end transaction instead, e.g. start 500 with an end transaction beginning at 200
			// reads from 200.
			if (endTxBeginOffset != null && endTxBeginOffset < theRecordBeginOffsetInFile) {
				startOffset = endTxBeginOffset;
			}

			Long endTxEndOffset = getRecordEndOffsetInFile(theEndTxId);
			// An end transaction that is unknown or not yet Done extends the range to the end of
			// the last record written.
			if (endTxEndOffset == null) {
				endTxEndOffset = getLastRecordEndOffsetInFile();
			}

			return asInputStream(startOffset, endTxEndOffset);
		}
	}

	@Override
	public synchronized void init() throws IOException {
		// Offsets refer to the freshly initialized file, so old entries are dropped before the
		// base log is reset.
		recordOffsets.clear();
		mDiskTxLog.init();
	}

	@Override
	public boolean checkAndResetIfRotated() {
		return mDiskTxLog.checkAndResetIfRotated();
	}

	@Override
	public synchronized boolean hasStartedTxEvent(UUID txId) {
		final RecordOffsetsInLogFile offset = recordOffsets.get(txId);
		if (offset != null) {
			return offset.hasStarted;
		}
		return false;
	}

	/**
	 * Byte offsets of one transaction in the current file, plus its latest record type and whether
	 * its first record was Started.
	 */
	public static final class RecordOffsetsInLogFile {

		final boolean hasStarted;

		final TxLogRecord.RecordType type;

		final long beginOffset;

		final long endOffset;

		RecordOffsetsInLogFile(final long theBeginOffset,
		                       final long theEndOffset,
		                       final TxLogRecord.RecordType theRecordType,
		                       final boolean theHasStartedTxEvent) {
			this.beginOffset = theBeginOffset;
			this.endOffset = theEndOffset;
			this.type = theRecordType;
			this.hasStarted = theHasStartedTxEvent;
		}
	}
}
