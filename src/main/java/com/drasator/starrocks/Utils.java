/*
 * Holds a byte-order helper for native keys; never instantiated.
 */
package com.drasator.starrocks;

import com.selrobex.memory.accessor.impl.ByteOrderUtil;

/**
 * Helpers for the keys handed to the native library.
 */
public final class Utils {

	private Utils() {
		throw new AssertionError();
	}

	/**
	 * The long whose bytes in native memory are the big-endian bytes of the given value, so the native
	 * side can use the long as it lies in memory as a key that sorts like the number.
	 */
	public static long toBigEndian(final long theValue) {
		// On little-endian hosts 1 becomes 0x0100000000000000, whose memory bytes are seven zeros
		// then 01; big-endian hosts keep it.
		return ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? theValue : Long.reverseBytes(theValue);
	}
}
