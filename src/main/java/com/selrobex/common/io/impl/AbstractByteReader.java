/*
 * Builds multi-byte reads on the subclass's readByte. Ints, longs, floats and doubles are decoded
 * big-endian, varints as 7-bit groups least significant first, and strings as a 4-byte length
 * followed by UTF-8 bytes, matching the layout AbstractByteWriter produces.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import shadow.com.google.common.google.common.primitives.Shorts;

/**
 * An abstract implementation of some of a byte reader. Mirror of
 * {@link com.selrobex.common.io.impl.AbstractByteWriter}
 */
public abstract class AbstractByteReader implements ByteReader {

	@Override
	public int read(final byte[] theData) throws IOException {

		// Fills the whole array one byte at a time and reports its full length.
		for (int i = 0; i < theData.length; i++) {
			theData[i] = readByte();
		}

		return theData.length;
	}

	@Override
	public int readInt() throws IOException {
		return ((readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF);
	}

	@Override
	public int readVInt() throws IOException {
		byte b = readByte();

		int i = b & 0x7F;

		// Takes seven bits per byte, low groups first, while the high bit is set; for example,
		// 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300.
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte();
			i |= (b & 0x7F) << shift;

		}

		return i;
	}

	@Override
	public long readLong() throws IOException {
		// The low int is masked to 32 bits so that its sign does not set the high half.
		return ((long) readInt()) << 32 | readInt() & 0xFFFFFFFFL;
	}

	@Override
	public long readVLong() throws IOException {
		byte b = readByte();

		long i = b & 0x7F;
		for (int shift = 7; (b & 0x80) != 0; shift += 7) {
			b = readByte();
			i |= (b & 0x7FL) << shift;
		}
		return i;
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(this.readLong());
	}

	@Override
	public String readString() throws IOException {
		int length = readInt();

		// Negative lengths are rejected before the array is allocated.
		if (length < 0) {
			throw new IOException(String.format("Invalid string length %d", length));
		}

		byte[] bytes = new byte[length];

		int sizeRead = read(bytes);
		if (sizeRead != length) {
			throw new IOException(String.format("Buffer underflow reading a string, attempted to read %d but read %d", length, sizeRead));
		}
		return new String(bytes, 0, length, StandardCharsets.UTF_8);
	}

	@Override
	public short readShort() throws IOException {
		byte[] bytes = new byte[2];

		if(read(bytes) != bytes.length) {
			throw new IOException("Buffer underflow reading a short");
		}

		// Shorts.fromByteArray treats the first byte as the high byte.
		return Shorts.fromByteArray(bytes);
	}
}
