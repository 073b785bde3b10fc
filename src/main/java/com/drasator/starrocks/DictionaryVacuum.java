/*
 * Wraps a native vacuum created for one database and transaction timestamp. Callers read the first
 * and last value ids, then vacuum the whole range or split it into chunks. Each call adds the
 * native counts of values seen and removed into a report the caller passes in. close releases the
 * native object, after which the other methods must not be called.
 */
package com.drasator.starrocks;

import com.drasator.starrocks.index.NativeDatabase;

/**
 * Removes from the dictionary and the value table of a database the values no quad refers to. The
 * set of values in use is taken when the vacuum is created, as of the given transaction; values of
 * the preserved types (a space-separated list of value type ids, the first byte of a serialized
 * value) are always kept. The id range can be vacuumed in chunks, from several threads.
 */
public final class DictionaryVacuum implements AutoCloseable {

	private final long mNativeAddress;

	public DictionaryVacuum(final NativeDatabase theDatabase, final long theTxTimestamp, final String thePreservedDictionaryElements) {
		// A null list of preserved types is passed on as an empty string, so the native side
		// always gets a string.
		mNativeAddress = create(theDatabase.nativeAddress(), theTxTimestamp, thePreservedDictionaryElements == null ? "" : thePreservedDictionaryElements);
	}

	/**
	 * @return the smallest value id in the value table, 0 if it is empty
	 */
	public long fistDictionaryValue() {
		return firstValue(mNativeAddress);
	}

	/**
	 * @return the largest value id in the value table, 0 if it is empty
	 */
	public long lastDictionaryValue() {
		return lastValue(mNativeAddress);
	}

	public void vacuumAllDictionary(final DictionaryReport theReport, final NativeDictionaryListener theListener) {
		// The widest long range, so every id is covered whatever the first and last ids are.
		vacuumDictionaryChunk(theReport, theListener, Long.MIN_VALUE, Long.MAX_VALUE);
	}

	/**
	 * Vacuums the values with ids from theStart to theEnd, both included, adding the counts to the
	 * report.
	 */
	public void vacuumDictionaryChunk(final DictionaryReport theReport, final NativeDictionaryListener theListener, final long theStart, final long theEnd) {
		// Index 0 holds the values looked at and index 1 those removed. Chunks such as [1, 500]
		// and [501, 1000] split ids 1 to 1000 with no id in both.
		final long[] aCounts = vacuum(mNativeAddress, theStart, theEnd, theListener);
		// Plain additions, so threads sharing one report must not update it at once.
		theReport.mTotalRecordsCount += aCounts[0];
		theReport.mVacuumedRecordsCount += aCounts[1];
	}

	@Override
	public void close() {
		dispose(mNativeAddress);
	}

	/**
	 * The number of values looked at and removed.
	 */
	public static final class DictionaryReport {

		private long mTotalRecordsCount;

		private long mVacuumedRecordsCount;

		public long getTotalRecordsCount() {
			return mTotalRecordsCount;
		}

		public long getVacuumedRecordsCount() {
			return mVacuumedRecordsCount;
		}
	}

	private static native long create(long theDatabaseHandle, long theTxTimestamp, String thePreservedDictionaryElements);

	private static native long firstValue(long theNativeAddress);

	private static native long lastValue(long theNativeAddress);

	/**
	 * @return the number of values looked at and the number removed
	 */
	private static native long[] vacuum(long theNativeAddress, long theStart, long theEnd, NativeDictionaryListener theListener);

	private static native void dispose(long theNativeAddress);
}
