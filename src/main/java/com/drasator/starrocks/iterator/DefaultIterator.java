/*
 * Wraps a native iterator over one column family. It is created from the database and
 * column-family addresses in the constructor and released by close. Call seekToFirst, then while
 * hasNext read key and value and call next. Each call passes the native handle to a static native
 * method.
 */
package com.drasator.starrocks.iterator;

import java.io.Closeable;
import java.io.IOException;

/**
 * Iterates over the entries of a column family in key order.
 */
public final class DefaultIterator implements Closeable {

	private final long mNativeAddress;

	/**
	 * Makes close idempotent, so the native iterator is disposed only once.
	 */
	private boolean mClosed;

	public DefaultIterator(final long theDbAddress, final long theCfAddress) {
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
		// Reports the current position, so check it before key or value and after every next.
		return isValid(mNativeAddress);
	}

	/**
	 * @return the key of the current entry
	 */
	public byte[] key() {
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

	private static native byte[] key(long theNativeAddress);

	private static native byte[] value(long theNativeAddress);

	private static native void next(long theNativeAddress);

	private static native void dispose(long theNativeAddress);
}
