/*
 * Collects log settings in fields that start with defaults and turns them into a navigable disk
 * log in build. build wraps one SimpleDiskTxLog in a SingleNavigableDiskTxLog. With useRotated, it
 * instead wraps two logs over the same file in a CombinedNavigableDiskTxLog. Each build call
 * creates new logs from the current settings, so later setter calls do not affect logs already
 * built.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.logging.impl.navigable.CombinedNavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.DefaultNavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.selrobex.tx.api.logging.impl.navigable.SingleNavigableDiskTxLog;

import java.io.IOException;
import java.nio.file.Path;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * Builds a {@link NavigableDiskTxLog} over a log file. By default records are written in
 * {@link DefaultLogFormat#V3} through a 64 KiB buffer and the file is never rotated.
 * </p>
 *
 * <p>
 * When a rotation strategy is set, a full file is either truncated back to its header or, when the old log is
 * preserved, moved aside to the rotated file next to it. With {@link #useRotated(boolean)} two logs over the same
 * file take turns, so the records of the rotated file stay readable after a rotation.
 * </p>
 */
public final class DiskTxLogBuilder {

	private LogFormat mFormat = DefaultLogFormat.V3;

	/**
	 * The default strategy answers false for every file and size, so nothing is rotated until a
	 * strategy is set.
	 */
	private FileRotationStrategy mRotationStrategy = (theFile, theSize) -> false;

	private boolean mUseRotated = false;

	private boolean mPreserveOldLogOnRotation = false;

	private boolean mKeepRotatedBackupFiles = false;

	/**
	 * Starts at the largest allowed buffer. bufferSize accepts only values within the output's
	 * minimum and maximum.
	 */
	private int mBufferSize = DiskTxLogDataOutput.MAX_BUFFER_CAPACITY;

	public DiskTxLogBuilder format(final LogFormat theFormat) {
		mFormat = Preconditions.checkNotNull(theFormat);
		return this;
	}

	public DiskTxLogBuilder rotationStrategy(final FileRotationStrategy theRotationStrategy) {
		mRotationStrategy = Preconditions.checkNotNull(theRotationStrategy);
		return this;
	}

	public DiskTxLogBuilder useRotated(final boolean theUseRotated) {
		mUseRotated = theUseRotated;
		return this;
	}

	public DiskTxLogBuilder preserveOldLogOnRotation(final boolean thePreserve) {
		mPreserveOldLogOnRotation = thePreserve;
		return this;
	}

	public DiskTxLogBuilder keepRotatedBackupFiles(final boolean theKeep) {
		mKeepRotatedBackupFiles = theKeep;
		return this;
	}

	/**
	 * The size of the write buffer, between {@link DiskTxLogDataOutput#MIN_BUFFER_CAPACITY} and
	 * {@link DiskTxLogDataOutput#MAX_BUFFER_CAPACITY}.
	 */
	public DiskTxLogBuilder bufferSize(final int theBufferSize) {
		// Both bounds are inclusive. A value outside them throws IllegalArgumentException and
		// leaves the previous size in place.
		Preconditions.checkArgument(theBufferSize >= DiskTxLogDataOutput.MIN_BUFFER_CAPACITY && theBufferSize <= DiskTxLogDataOutput.MAX_BUFFER_CAPACITY,
		                            "The buffer size should be between %s and %s", DiskTxLogDataOutput.MIN_BUFFER_CAPACITY, DiskTxLogDataOutput.MAX_BUFFER_CAPACITY);
		mBufferSize = theBufferSize;
		return this;
	}

	/**
	 * Create the log over the given file. The file is (re)created with a fresh header, any earlier content is
	 * discarded, so an existing log must be read before.
	 *
	 * @param theFile the log file
	 * @return the log, ready to append to
	 * @throws IOException if the file cannot be created
	 */
	public NavigableDiskTxLog build(final Path theFile) throws IOException {
		// Checked before any file work, so a null path fails with a clear message.
		Preconditions.checkNotNull(theFile, "A log file is required");

		// In this branch the preserveOldLogOnRotation setting is not read.
		if (mUseRotated) {
			// both logs must keep the old file on rotation, the other one reads it afterwards
			return new CombinedNavigableDiskTxLog(new DefaultNavigableDiskTxLog(newLog(theFile, true)),
			                                      new DefaultNavigableDiskTxLog(newLog(theFile, true)));
		}

		// The same preserve flag goes to the file log and to the single wrapper, so both agree on
		// whether the old file is kept.
		return new SingleNavigableDiskTxLog(new DefaultNavigableDiskTxLog(newLog(theFile, mPreserveOldLogOnRotation)), mPreserveOldLogOnRotation);
	}

	/**
	 * Every log gets the same format, buffer size, rotation strategy and backup setting; only the
	 * preserve flag varies by caller.
	 */
	private SimpleDiskTxLog newLog(final Path theFile, final boolean thePreserveOldLog) throws IOException {
		return new SimpleDiskTxLog(theFile, mFormat, mBufferSize, mRotationStrategy, thePreserveOldLog, mKeepRotatedBackupFiles);
	}
}
