/*
 * Describes an entry as a buffer plus the ranges of its key and value. Lookups therefore compare
 * keys in place, and bytes are copied out only when key() or value() is called.
 */
package com.selrobex.drasator.dht.impl;

import com.selrobex.drasator.dht.EntryCursor;

/**
 * An entry of a hash table read in place from the buffer of its page: the ranges of its key and value. Iterators
 * reuse their entry, copy it ({@link ArrayEntry#copyOf}) to keep it.
 */
class RangeEntry implements EntryCursor {

	NativeBuffer buffer;

	int keyOffset;

	int keyLength;

	int valueOffset;

	int valueLength;

	@Override
	public byte[] key() {
		// Allocates a new array on each call, so what it returns outlives any reuse of the buffer.
		final byte[] aKey = new byte[keyLength];
		buffer.get(keyOffset, aKey, 0, keyLength);
		return aKey;
	}

	@Override
	public byte[] value() {
		final byte[] aValue = new byte[valueLength];
		buffer.get(valueOffset, aValue, 0, valueLength);
		return aValue;
	}

	private boolean rangeEquals(final int theOffset, final int theLength, final byte[] theBytes) {
		// A length mismatch is decided without reading the buffer.
		if (theBytes.length != theLength) {
			return false;
		}
		for (int i = 0; i < theLength; i++) {
			if (buffer.get(theOffset + i) != theBytes[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean keyEquals(final byte[] theBytes) {
		return rangeEquals(keyOffset, keyLength, theBytes);
	}

	@Override
	public boolean valueEquals(final byte[] theBytes) {
		return rangeEquals(valueOffset, valueLength, theBytes);
	}

	@Override
	public int keyLength() {
		return keyLength;
	}

	@Override
	public int valueLength() {
		return valueLength;
	}

	@Override
	public int entryLength() {
		// Counts the key and value only, without the length byte the pages store before them.
		return keyLength + valueLength;
	}
}
