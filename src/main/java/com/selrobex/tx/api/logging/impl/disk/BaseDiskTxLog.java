/*
 * Holds the state shared by disk logs: the absolute log path, the path a rotated log moves to, the
 * file currently read from, a rotated flag and a temporary ban on rotation. Subclasses ask
 * needsRotate whether to rotate, which consults the strategy with the current end offset. They
 * report a rotation with setRotated, and checkAndResetIfRotated later hands it out once.
 * asInputStream exposes a byte range of the actual file and flushes buffered bytes first if the
 * file is still too short.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * Implements the basic contract of the {@link DiskTxLog} functionality.
 */
public abstract class BaseDiskTxLog implements DiskTxLog {
	final Path mLogFile;
	final Path mRotatedFile;
	protected boolean mInitialized = false;

	/**
	 * Assigned by the subclass; asInputStream opens this path, not mLogFile.
	 */
	Path mActualFile;
	private boolean rotated;
	private boolean mRotationTemporarilyProhibited;
	private final FileRotationStrategy rotationStrategy;

	BaseDiskTxLog(final Path theLogFile, final FileRotationStrategy theRotationStrategy) {
		// Made absolute so that getParent, used for the rotated path, has a directory even for a
		// bare file name.
		mLogFile = theLogFile.toAbsolutePath();
		rotationStrategy = theRotationStrategy;
		mRotatedFile = DiskTxLogs.getActualRotatedLogFile(mLogFile.getParent());
	}

	@Override
	public synchronized void prohibitRotationTemporarily() {
		mRotationTemporarilyProhibited = true;
	}

	@Override
	public synchronized void allowRotation() {
		if (!mRotationTemporarilyProhibited) {
			// Calling allowRotation without a matching prohibit is treated as misuse.
			throw new IllegalStateException("RotationTemporarilyProhibited");
		}
		mRotationTemporarilyProhibited = false;
	}

	synchronized boolean needsRotate() throws IOException {
		// While rotation is prohibited, the strategy is not consulted at all.
		return !mRotationTemporarilyProhibited &&
			   rotationStrategy.needsRotation(mLogFile, getLastRecordEndOffsetInFile());
	}

	public synchronized boolean checkAndResetIfRotated() {
		// Read and cleared under the lock, so each rotation is reported to one caller only.
		boolean rotated = this.rotated;
		this.rotated = false;
		return rotated;
	}

	void setRotated() {
		rotated = true;
	}

	/**
	 * Flushes the data from the memory buffer to disk without persisting the file.
	 */
	protected abstract void flushWithoutPersist() throws IOException;

	@Override
	public final InputStream asInputStream(final long theBeginOffsetInFile, final long theEndOffsetInFile) throws IOException {
		// For example, begin 10 and end 5 is rejected; begin equal to end yields an empty stream.
		if (theBeginOffsetInFile < 0 || theBeginOffsetInFile > theEndOffsetInFile) {
			throw new IllegalArgumentException("Offsets: " + theBeginOffsetInFile + ", " + theEndOffsetInFile);
		}

		long aLastOffset = getLastRecordEndOffsetInFile();
		// The last offset includes bytes still held in the buffer, so the range can go past what
		// is on disk.
		if (theEndOffsetInFile > aLastOffset) {
			throw new IllegalStateException("theEndOffsetInFile: " + theEndOffsetInFile + " > log size: " + aLastOffset);
		}

		FileChannel aReadChannel = FileChannel.open(mActualFile, StandardOpenOption.READ);

		// The file may lag behind the logical end while bytes sit in the buffer; it is flushed
		// once and checked again.
		if (aReadChannel.size() < theEndOffsetInFile) { // may be lazy
			flushWithoutPersist();
			long aNewLogFileSize = aReadChannel.size();
			if (aNewLogFileSize < theEndOffsetInFile) {
				throw new IllegalStateException("The log file size " + aNewLogFileSize + " is less than " + aLastOffset +
												" even after flushWithoutPersist()");
			}
		}

		aReadChannel.position(theBeginOffsetInFile);
		// For a begin of 100 and an end of 160, the stream yields 60 bytes; closing the stream
		// also closes the channel.
		return ByteStreams.limit(Channels.newInputStream(aReadChannel), theEndOffsetInFile - theBeginOffsetInFile);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
						  .add("file", mLogFile)
						  .toString();
	}

	abstract public void init() throws IOException;
}
