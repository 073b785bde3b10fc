/*
 * The two hash functions the dictionaries use: sdbm for general keys, and a hash that takes the
 * leading bytes of keys that are already hashes.
 */
package com.selrobex.drasator.dht;

/**
 * The {@link HashFunction}s of the dictionaries.
 */
public final class HashFunctions {

	/**
	 * The sdbm hash: h = c + (h << 6) + (h << 16) - h over the bytes
	 */
	public static final HashFunction SDBM = (theBytes, theOffset, theLength) -> {
		// The shifts and subtraction compute aHash * 65599 plus the byte, wrapping at 32 bits. For
		// the bytes {1, 2}: after 1 the hash is 1, then 2 + 64 + 65536 - 1 = 65601. Masking with
		// 0xFF makes negative bytes count as 128 to 255.
		int aHash = 0;
		for (int i = theOffset; i < theOffset + theLength; i++) {
			aHash = (theBytes[i] & 0xFF) + (aHash << 6) + (aHash << 16) - aHash;
		}
		return aHash;
	};

	/**
	 * For keys that are hashes already: the first (at most) four bytes of the key, big-endian
	 */
	public static final HashFunction IDENTITY = (theBytes, theOffset, theLength) -> {
		int aHash = 0;
		// Reads at most four bytes, so the rest of a longer key has no effect. A shorter key fills
		// only the low bytes: {0x01..0x05} gives 0x01020304, while {0xAB} gives 0xAB.
		for (int i = theOffset; i < theOffset + Math.min(theLength, Integer.BYTES); i++) {
			aHash = (aHash << 8) | (theBytes[i] & 0xFF);
		}
		return aHash;
	};

	private HashFunctions() {
	}
}
