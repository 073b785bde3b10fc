/*
 * Buffers records for a native write batch in mMemoryBuffer, after a prefix of PREFIX_SIZE bytes.
 * Each append calls reserve, which uses makeRoom to write out the buffer when the record does not
 * fit, then writes the column-family header and counts the record. The key and the value follow,
 * each as a varint length and then its bytes. A record that still does not fit goes to
 * appendRecord unbuffered. With the DUMMY buffer, available() is 0, so every record of positive
 * size takes the unbuffered path.
 */
package com.drasator.starrocks.batches.impl;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.Utils;
import com.drasator.starrocks.batches.buffer.endianness.EndiannessMemoryBuffer;

/**
 * A write batch for one thread. Records go into the native batch buffer; when one does not fit,
 * the buffer is written first, and a record larger than the whole buffer is written on its own.
 */
public class DefaultRocksBatch extends BaseRocksBatch {

	/**
	 * Number of records in the current buffer, raised once per reserved record.
	 */
	private int mCount;

	public DefaultRocksBatch(final int theRequestedCapacity, final long theDbHandle, final boolean theBulkMode) {
		super(theRequestedCapacity, theDbHandle, theBulkMode);
	}

	@Override
	public void append(final NativeColumnFamily theCF, final byte[] theKey, final int theKeyLength, final byte[] theValue, final int theValueLength) {
		if (!reserve(theCF, theKeyLength, theValueLength)) {
			appendRecord(theKey, theKeyLength, theValue, theValueLength, mDbHandle, theCF.nativeAddress());
			return;
		}
		mMemoryBuffer.putVarInt32(theKeyLength);
		mMemoryBuffer.put(theKey, 0, theKeyLength);
		mMemoryBuffer.putVarInt32(theValueLength);
		mMemoryBuffer.put(theValue, 0, theValueLength);
	}

	@Override
	public void append(final NativeColumnFamily theCF, final long theKey, final byte[] theValue, final int theValueLength) {
		if (!reserve(theCF, Long.BYTES, theValueLength)) {
			appendRecord(Utils.toBigEndian(theKey), theValue, theValueLength, mDbHandle, theCF.nativeAddress());
			return;
		}
		// A long key always has the constant length Long.BYTES, 8.
		mMemoryBuffer.putVarInt32(Long.BYTES);
		mMemoryBuffer.putLongBigEndian(theKey);
		mMemoryBuffer.putVarInt32(theValueLength);
		mMemoryBuffer.put(theValue, 0, theValueLength);
	}

	/**
	 * Makes room for a record and writes its header; false if the record can never fit the buffer.
	 */
	private boolean reserve(final NativeColumnFamily theCF, final int theKeyLength, final int theValueLength) {
		if (!makeRoom(getRequiredBytes(theCF, theKeyLength, theValueLength))) {
			return false;
		}
		appendHeader(theCF);
		incrementCount();
		return true;
	}

	/**
	 * Writes out the buffer if the given number of bytes does not fit; false if they never fit.
	 */
	protected boolean makeRoom(final int theRequiredBytes) {
		if (available() < theRequiredBytes) {
			// Writing the buffer frees its space. The check is made again because a record can
			// exceed even an empty buffer.
			write();
			return available() >= theRequiredBytes;
		}
		return true;
	}

	@Override
	protected int getBytesWritten() {
		return mMemoryBuffer == EndiannessMemoryBuffer.DUMMY ? 0 : mMemoryBuffer.getPosition();
	}

	@Override
	protected void setPrefixBytesWritten() {
		if (mMemoryBuffer != EndiannessMemoryBuffer.DUMMY) {
			// Data starts right after the prefix, so this empties the data area.
			mMemoryBuffer.setPosition(PREFIX_SIZE);
		}
	}

	@Override
	protected int available() {
		// Space left for data, with the prefix not counted. At position PREFIX_SIZE + 1000 and
		// mSize 4096, 3096 bytes remain.
		return mMemoryBuffer == EndiannessMemoryBuffer.DUMMY ? 0 : mSize - (mMemoryBuffer.getPosition() - PREFIX_SIZE);
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public void incrementCount() {
		mCount++;
	}

	@Override
	public void setCount(final int theCount) {
		mCount = theCount;
	}

	/**
	 * Frees the batch; records not written yet are dropped.
	 */
	@Override
	public void dispose() {
		// The shared DUMMY buffer is never disposed.
		if (mMemoryBuffer != EndiannessMemoryBuffer.DUMMY) {
			mMemoryBuffer.dispose();
		}
		Disposables.markReleased(this);
	}
}
