/*
 * A hash over part of a byte array, with a default that gives the same hash for bytes held in a
 * NativeBuffer.
 */
package com.selrobex.drasator.dht;

import com.selrobex.drasator.dht.impl.NativeBuffer;

/**
 * A hash function of byte ranges.
 */
public interface HashFunction {

	int hash(byte[] theBytes, int theOffset, int theLength);

	/**
	 * The hash of bytes in native memory; the same as the hash of the same bytes in an array
	 */
	default int hash(final NativeBuffer theBytes, final int theOffset, final int theLength) {
		// Copies the range into a fresh array and hashes that. It costs one allocation per call,
		// but it matches the array hash by construction.
		final byte[] aBytes = new byte[theLength];
		for (int i = 0; i < theLength; i++) {
			aBytes[i] = theBytes.get(theOffset + i);
		}
		return hash(aBytes, 0, theLength);
	}
}
