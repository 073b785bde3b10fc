/*
 * Reads bytes in order from a slice of an in-memory array, with positions counted from the slice's
 * offset. One cursor field holds the absolute array index. Each read moves it forward, and
 * setPosition and getPosition convert between the slice-relative position and that index.
 */
package com.selrobex.common.io.mem;

import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.IOException;

public class MemoryByteReader extends AbstractByteReader implements CloneableByteReader {

	protected final byte[] bytes;
	protected final int offset;
	protected final int length;

	/**
	 * Absolute index into bytes, so position 0 is offset: with offset 4, position 3 reads index 7.
	 */
	protected int current;

	public MemoryByteReader(byte[] theBytes) {
		this(theBytes, 0, theBytes.length);
	}

	public MemoryByteReader(byte[] theBytes, int theOffset, int theLength) {
		bytes = theBytes;
		offset = theOffset;
		length = theLength;

		current = offset;
	}

	@Override
	public byte readByte() {
		return bytes[current++];
	}

	@Override
	public void setPosition(long thePosition) {
		current = (int) thePosition + offset;
	}

	@Override
	public long getPosition() {
		return current - offset;
	}

	@Override
	public long length() {
		return length;
	}

	@Override
	public int read(byte[] theData) throws IOException {
		return read(theData, 0, theData.length);
	}

	@Override
	public int read(byte[] theData, int offset, int length) throws IOException {
		System.arraycopy(bytes, current, theData, offset, length);

		current += length;

		return length;
	}

	@Override
	public MemoryByteReader clone() {
		// The copy shares the same array but starts again at position 0, because current is not
		// carried over.
		return new MemoryByteReader(bytes, offset, length);
	}
}
