/*
 * Computes CRC-32 check codes over int values, to compare a stored code with the values read back.
 */
package com.selrobex.drasator.index.statistics;

import java.util.zip.CRC32;

/**
 * Check codes written along with the sizes read back from persisted statistics, so corrupted input is detected before
 * sizes read from it are used.
 */
public final class ErrorDetection {

	private ErrorDetection() {
	}

	/**
	 * @return the check code (a CRC-32) of the values
	 */
	public static int code(final int... theValues) {
		final CRC32 aCRC = new CRC32();
		for (int aValue : theValues) {
			// CRC32.update(int) takes only the low byte, so each value goes in as four bytes,
			// highest first: the value 1 feeds 0, 0, 0, 1.
			aCRC.update(aValue >>> 24);
			aCRC.update(aValue >>> 16);
			aCRC.update(aValue >>> 8);
			aCRC.update(aValue);
		}
		return (int) aCRC.getValue();
	}

	/**
	 * @return whether the code read is not the code of the values read
	 */
	public static boolean error(final int theCode, final int... theValues) {
		return theCode != code(theValues);
	}
}
