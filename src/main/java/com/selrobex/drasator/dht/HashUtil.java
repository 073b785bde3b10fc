/*
 * Small byte-level helpers for the hash tables: taking logarithms of power-of-two sizes, comparing
 * ranges of arrays or buffers, and printing bytes as hex.
 */
package com.selrobex.drasator.dht;

import java.nio.ByteBuffer;

/**
 * Helpers for hashing and comparing byte ranges.
 */
public final class HashUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private HashUtil() {
	}

	/**
	 * @return the base 2 logarithm of a power of two
	 */
	public static int log2(final int thePowerOfTwo) {
		// Zero, negative values and numbers with more than one bit set are rejected.
		// Integer.MIN_VALUE has a single bit set but is caught by the sign test.
		if (thePowerOfTwo <= 0 || Integer.bitCount(thePowerOfTwo) != 1) {
			throw new IllegalArgumentException("Not a power of two: " + thePowerOfTwo);
		}
		// For a power of two the trailing zeros count is the exponent: 4096 gives 12.
		return Integer.numberOfTrailingZeros(thePowerOfTwo);
	}

	/**
	 * A zero length always compares equal. Ranges that run past either array throw
	 * ArrayIndexOutOfBoundsException rather than returning false.
	 */
	public static boolean rangeEquals(final byte[] theFirst, final int theFirstOffset, final byte[] theSecond, final int theSecondOffset, final int theLength) {
		for (int i = 0; i < theLength; i++) {
			if (theFirst[theFirstOffset + i] != theSecond[theSecondOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares the bytes of the buffer from the given absolute position, without moving the buffer
	 */
	public static boolean rangeEquals(final ByteBuffer theFirst, final int theFirstOffset, final byte[] theSecond, final int theSecondOffset, final int theLength) {
		// Uses absolute get, so the buffer's position and limit are untouched and the caller can
		// keep reading from where it was.
		for (int i = 0; i < theLength; i++) {
			if (theFirst.get(theFirstOffset + i) != theSecond[theSecondOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Writes two lowercase hex digits per byte, high nibble first.
	 */
	public static String toHexString(final byte[] theBytes, final int theOffset, final int theLength) {
		final StringBuilder aBuilder = new StringBuilder(theLength * 2);
		for (int i = theOffset; i < theOffset + theLength; i++) {
			// The mask after the shift removes the sign extension of negative bytes, so -1 gives
			// "ff" rather than an index out of range.
			aBuilder.append(HEX[(theBytes[i] >> 4) & 0xF]).append(HEX[theBytes[i] & 0xF]);
		}
		return aBuilder.toString();
	}
}
