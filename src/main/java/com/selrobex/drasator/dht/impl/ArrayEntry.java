/*
 * Holds one hash-table entry as its own key and value arrays and answers the EntryCursor queries
 * from them, without any page buffer.
 */
package com.selrobex.drasator.dht.impl;

import java.util.Arrays;

import com.selrobex.drasator.dht.EntryCursor;

/**
 * An entry of a hash table held in arrays.
 */
final class ArrayEntry implements EntryCursor {

	private final byte[] mKey;

	private final byte[] mValue;

	/**
	 * The arrays are kept as given, not copied, so the caller must not change them afterwards.
	 */
	ArrayEntry(final byte[] theKey, final byte[] theValue) {
		mKey = theKey;
		mValue = theValue;
	}

	/**
	 * @return a copy of the entry, which may be one reused by its page
	 */
	static ArrayEntry copyOf(final EntryCursor theEntry) {
		// A RangeEntry builds fresh arrays in key() and value(), so the copy stays valid after its
		// page buffer is reused.
		return new ArrayEntry(theEntry.key(), theEntry.value());
	}

	@Override
	public byte[] key() {
		return mKey;
	}

	@Override
	public byte[] value() {
		return mValue;
	}

	@Override
	public boolean keyEquals(final byte[] theBytes) {
		return Arrays.equals(mKey, theBytes);
	}

	@Override
	public boolean valueEquals(final byte[] theBytes) {
		return Arrays.equals(mValue, theBytes);
	}

	@Override
	public int keyLength() {
		return mKey.length;
	}

	@Override
	public int valueLength() {
		return mValue.length;
	}

	@Override
	public int entryLength() {
		return mKey.length + mValue.length;
	}
}
