/*
 * Serializes all access to a write batch on the object's monitor, so several threads can append,
 * write and dispose the same batch. Each method takes the lock and hands off to DefaultRocksBatch.
 * The paired append also sizes both records together, so no flush can split one from the other.
 * Element writers are refused, so every record must arrive through append.
 */
package com.drasator.starrocks.batches.impl;

import com.drasator.starrocks.NativeColumnFamily;
import com.drasator.starrocks.Utils;
import com.drasator.starrocks.batches.BatchElementWriter;

/**
 * A write batch shared by several threads: every call holds the batch's lock, and
 * {@link #append(NativeColumnFamily, byte[], int, byte[], int, NativeColumnFamily, long, byte[], int)}
 * adds a pair of records that always land in the same write.
 */
public class ConcurrentRocksBatch extends DefaultRocksBatch {

	public ConcurrentRocksBatch(final int theRequestedCapacity, final long theDbHandle, final boolean theBulkMode) {
		super(theRequestedCapacity, theDbHandle, theBulkMode);
	}

	@Override
	public synchronized void append(final NativeColumnFamily theCF, final byte[] theKey, final int theKeyLength, final byte[] theValue, final int theValueLength) {
		super.append(theCF, theKey, theKeyLength, theValue, theValueLength);
	}

	@Override
	public synchronized void append(final NativeColumnFamily theCF, final long theKey, final byte[] theValue, final int theValueLength) {
		super.append(theCF, theKey, theValue, theValueLength);
	}

	/**
	 * Adds a record with a byte key to the first column family and one with a long key (big-endian)
	 * to the second, in the same write.
	 */
	public synchronized void append(final NativeColumnFamily theCF, final byte[] theKey, final int theKeyLength, final byte[] theValue, final int theValueLength,
	                                final NativeColumnFamily theOtherCF, final long theOtherKey, final byte[] theOtherValue, final int theOtherValueLength) {
		// Both records are sized together, so makeRoom flushes at most once. The two super.append
		// calls below then find room already made, and no write can fall between them.
		final int aRequired = getRequiredBytes(theCF, theKeyLength, theValueLength) + getRequiredBytes(theOtherCF, Long.BYTES, theOtherValueLength);
		if (makeRoom(aRequired)) {
			super.append(theCF, theKey, theKeyLength, theValue, theValueLength);
			super.append(theOtherCF, theOtherKey, theOtherValue, theOtherValueLength);
		}
		else {
			// The pair is larger than an empty buffer, so both records go to writeRecords in one
			// native call and bypass the buffer.
			writeRecords(mDbHandle, theOtherCF.nativeAddress(), Utils.toBigEndian(theOtherKey), theOtherValue, theOtherValueLength,
			             theCF.nativeAddress(), theKey, theKeyLength, theValue, theValueLength);
		}
	}

	@Override
	public synchronized void write() {
		super.write();
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
	}

	@Override
	public BatchElementWriter getElementsWriter(final NativeColumnFamily theCF) {
		// A concurrent batch accepts records only through append.
		throw new UnsupportedOperationException("Unsupported for concurrent batch");
	}
}
