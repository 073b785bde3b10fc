/*
 * Writes TxLogRecords to one file through a direct little-endian buffer wrapped by
 * DiskTxLogDataOutput. That output frames the header and each record as separate entries and calls
 * doFlushBuffer back whenever its buffer fills. init must run before append or flush: it truncates
 * the file, writes the format header and records where the header ends. append and flush check the
 * rotation strategy; rotation either moves the file aside and returns to uninitialized, or
 * truncates the file back to just past the header.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.Files2;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.nio.Channels2;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a log that writes out {@link TxLogRecord}s to a disk file.
 */
public final class SimpleDiskTxLog extends BaseDiskTxLog {
	private static final Logger LOGGER = LoggerFactory.getLogger(SimpleDiskTxLog.class);
	private final LogFormat mLogFormat;
	private final boolean mPreserveOldLogOnRotation;
	private final boolean mKeepRotatedBackupFiles;
	private final ByteBuffer mBuffer;
	private final DiskTxLogDataOutput mOutput;
	private FileChannel mChannel;
	/**
	 * Set in init to the channel size right after the header is forced, and used as the truncation
	 * point on rotation.
	 */
	private long mHeaderEndOffsetInFile;
	/**
	 * Counts bytes handed to the channel; it grows in doFlushBuffer and goes back to the header
	 * end on truncating rotation.
	 */
	private long mFileSize;
	private boolean mClosed = false;

	SimpleDiskTxLog(Path theFile, LogFormat theFormat, int theBufferSize, FileRotationStrategy theRotationStrategy,
					boolean thePreserveOldLogOnRotation, boolean keepRotatedBackupFiles) throws IOException {
		super(theFile, theRotationStrategy);
		mPreserveOldLogOnRotation = thePreserveOldLogOnRotation;
		mKeepRotatedBackupFiles = keepRotatedBackupFiles;
		mLogFormat = theFormat;
		mBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.LITTLE_ENDIAN);
		mOutput = new DiskTxLogDataOutput(mBuffer, this::doFlushBuffer);
	}

	@Override
	public synchronized void init() throws IOException {
		if (!mInitialized) {
			// TRUNCATE_EXISTING drops any earlier content, so each init starts a fresh file.
			mChannel = FileChannel.open(mLogFile, StandardOpenOption.WRITE, StandardOpenOption.CREATE,
										StandardOpenOption.TRUNCATE_EXISTING);
			mActualFile = mLogFile;
			// Always writes header in one log entry separately.
			mOutput.beginLogEntry();
			LogFormats.writeHeader(mLogFormat.getHeader(), mOutput);
			mOutput.endLogEntry();
			// The header is forced to disk before the size is read, so the header end equals the
			// header's framed length.
			doFlushBufferAndPersistFile();
			mHeaderEndOffsetInFile = mChannel.size();
			// Re-bases mFileSize on the header end, which matches what doFlushBuffer has just
			// counted.
			resetRecordOffsets();
			mInitialized = true;
		}
	}

	private synchronized void resetRecordOffsets() {
		mFileSize = mHeaderEndOffsetInFile;
	}

	@Override
	public synchronized long getHeaderEndOffsetInFile() {
		return mHeaderEndOffsetInFile;
	}

	@Override
	public synchronized boolean append(final TxLogRecord theRecord) throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot append to closed log");
		}
		// When rotation is due, the record is not written, and false tells the caller it was not
		// stored.
		if (needsRotate()) {
			doFlushBufferAndPersistFile();
			rotate();
			return false;
		}

		// Writes each TxLogRecord in one log entry.
		mOutput.beginLogEntry();
		try {
			mLogFormat.writeTo(theRecord, mOutput);
		} finally {
			// The finally block closes the entry even if writeTo throws, so the output is not left
			// with an open block that would make the next beginLogEntry throw.
			mOutput.endLogEntry();
		}
		return true;
	}

	@Override
	public synchronized long getLastRecordEndOffsetInFile() {
		// For example, 1000 bytes already flushed plus 24 in the buffer gives 1024.
		return mFileSize + mBuffer.position();
	}

	@Override
	public synchronized void flush() throws IOException {
		if (mClosed) {
			throw new IllegalStateException("Cannot flush a closed log");
		}
		doFlushBufferAndPersistFile();
		// The check runs after the buffer is emptied, so the offset given to the strategy equals
		// the bytes written to the file.
		if (needsRotate()) {
			rotate();
		}
	}

	@Override
	public synchronized void flushWithoutPersist() throws IOException {
		doFlushBuffer();
	}

	private synchronized void rotate() throws IOException {
		LOGGER.info("Rotating the TX log file {}", mLogFile.toString());

		if (mPreserveOldLogOnRotation) {
			mChannel.close();
			// The channel is closed and the file moved; since mInitialized is reset, init must run
			// again to reopen mLogFile.
			Files2.rotate(mLogFile, mRotatedFile, mKeepRotatedBackupFiles);
			mActualFile = mRotatedFile;
			mInitialized = false;
		}
		else {
			// Keeps the header bytes and drops every record after them.
			mChannel.truncate(mHeaderEndOffsetInFile);
			resetRecordOffsets();
		}

		// Mark the log as rotated
		setRotated();
	}

	private synchronized void doFlushBufferAndPersistFile() throws IOException {
		doFlushBuffer();
		// force(false) syncs the file content without requiring a metadata update.
		mChannel.force(false);
	}

	private synchronized void doFlushBuffer() throws IOException {
		// flip exposes the bytes written so far; they are counted before writeFully drains them,
		// and clear readies the buffer for reuse.
		mBuffer.flip();
		mFileSize += mBuffer.remaining();
		Channels2.writeFully(mChannel, mBuffer);
		mBuffer.clear();
	}

	@Override
	public synchronized void close() throws IOException {
		if (!mClosed) {
			if (mInitialized) {
				doFlushBufferAndPersistFile();
				AutoCloser.close(mChannel);
				mInitialized = false;
			}
			// The direct buffer is freed even if the log was never initialized.
			AutoCloser.close(new AutoCloseable[] { () -> ByteBuffers.freeDirectByteBuffer(mBuffer) });
			mClosed = true;
		}
	}
}
