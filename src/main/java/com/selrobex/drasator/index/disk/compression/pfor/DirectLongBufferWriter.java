/*
 * A cursor over an array supplied by the caller. setArray rewinds the cursor to 0, and write
 * stores a value at the cursor and advances it.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

/**
 * Writes longs into an array, from a position on.
 */
final class DirectLongBufferWriter {

	private long[] mArray;

	private int mPosition;

	void setArray(final long[] theArray) {
		mArray = theArray;
		mPosition = 0;
	}

	void setPosition(final int thePosition) {
		mPosition = thePosition;
	}

	int getPosition() {
		return mPosition;
	}

	/**
	 * @return the number of longs that can still be written
	 */
	int remaining() {
		return mArray.length - mPosition;
	}

	void write(final long theValue) {
		// Checks nothing beyond the array's own bounds, so writing past the end throws
		// ArrayIndexOutOfBoundsException.
		mArray[mPosition++] = theValue;
	}
}
