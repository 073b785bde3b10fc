/*
 * Follows the same lifecycle as DefaultIterator: a native iterator is created in the constructor,
 * walked with seekToFirst, hasNext, key, value and next, and disposed once by close. Keys come
 * back as long values instead of byte arrays. reset allows a second pass over the same native
 * iterator.
 */
package com.drasator.starrocks.iterator;

import java.io.Closeable;
import java.io.IOException;

/**
 * Iterates in key order over a column family whose keys are longs in big-endian order, such as the
 * value table.
 */
public final class LongKeyIterator implements Closeable {

	private final long mNativeAddress;

	/**
	 * Guards close so the native iterator is disposed only once.
	 */
	private boolean mClosed;

	public LongKeyIterator(final long theDbAddress, final long theCfAddress) {
		mNativeAddress = create(theDbAddress, theCfAddress);
	}

	/**
	 * Moves to the first entry.
	 *
	 * @return whether there is one
	 */
	public boolean seekToFirst() {
		return seekToFirst(mNativeAddress);
	}

	/**
	 * @return whether the iterator stands on an entry
	 */
	public boolean hasNext() {
		return isValid(mNativeAddress);
	}

	/**
	 * @return the key of the current entry
	 */
	public long key() {
		// The native side decodes the key, and Java receives the long directly.
		return key(mNativeAddress);
	}

	/**
	 * @return the value of the current entry
	 */
	public byte[] value() {
		return value(mNativeAddress);
	}

	/**
	 * Moves to the next entry.
	 */
	public void next() {
		next(mNativeAddress);
	}

	/**
	 * Goes back before the first entry; {@link #seekToFirst()} starts again.
	 */
	public void reset() {
		// Call seekToFirst after reset before reading again.
		reset(mNativeAddress);
	}

	@Override
	public void close() throws IOException {
		if (!mClosed) {
			mClosed = true;
			dispose(mNativeAddress);
		}
	}

	private static native long create(long theDbAddress, long theCfAddress);

	private static native boolean seekToFirst(long theNativeAddress);

	private static native boolean isValid(long theNativeAddress);

	private static native long key(long theNativeAddress);

	private static native byte[] value(long theNativeAddress);

	private static native void next(long theNativeAddress);

	private static native void reset(long theNativeAddress);

	private static native void dispose(long theNativeAddress);
}
