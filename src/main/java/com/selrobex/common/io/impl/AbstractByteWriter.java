/*
 * Turns every multi-byte write into a sequence of writeByte calls on the subclass. Fixed-width
 * numbers are written big-endian, doubles and floats through their raw bit patterns, varints in
 * 7-bit groups, and strings as a 4-byte UTF-8 byte count followed by the bytes.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.primitives.Shorts;

/**
 * An abstract implementation of a byte writer
 */
public abstract class AbstractByteWriter implements ByteWriter {

	private static final int LONG_BIT_POSITION = 3;
	private static final int BITS_COUNT_BIT_POSITION = 3;
	public static final int LONG_SIZE_IN_BYTES = 8;
	private static final int LONG_MASK = 7;

	private static int divideLongPowerOfTwoAsInt(final long theBase, final int thePowerPosition) {
		return (int) (theBase >> thePowerPosition);
	}

	private static int maskLongPowerOfTwoAsInt(final long theBase, final int thePowerPosition) {
		return (int) (theBase & thePowerPosition);
	}

	private static int multiplyIntPowerOfTwoAsInt(final int theBase, final int thePowerPosition) {
		return theBase << thePowerPosition;
	}

	private static byte divideLongPowerOfTwoAsByte(final long theBase, final int thePowerPosition) {
		return (byte) (theBase >> thePowerPosition);
	}

	@Override
	public boolean isOverflowed() {
		// This base class never reports an overflow.
		return false;
	}

	@Override
	public void write(byte[] theData) throws IOException {
		write(theData, 0, theData.length);
	}

	@Override
	public void write(byte[] theData, int theOffset, int theLength) throws IOException {
		// The loop stops at the array end, so an offset plus length beyond it writes only the
		// bytes that exist instead of throwing.
		for (int i = theOffset; i < theOffset + theLength && i < theData.length; i++) {
			writeByte(theData[i]);
		}
	}

	@Override
	public void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException {
		// Offset and length are given in bytes and are divided into long indices; for example,
		// offset 16 and length 24 write theData[2] to theData[4]. Integer division drops any
		// remainder below 8 bytes.
		int start = theOffset / LONG_SIZE_IN_BYTES;
		int longCount = theLength / LONG_SIZE_IN_BYTES;

		for (int i = start; i < start + longCount; i++) {
			writeLong(theData[i]);
		}
	}

	@Override
	public void writeDouble(double theValue) throws IOException {
		this.writeLong(Double.doubleToLongBits(theValue));
	}

	@Override
	public void writeFloat(float theValue) throws IOException {
		writeInt(Float.floatToIntBits(theValue));
	}

	@Override
	public void writeLong(long i) throws IOException {
		// Writes the high 32 bits first, matching readLong.
		writeInt((int) (i >> 32));
		writeInt((int) i);
	}

	@Override
	public void writeVLong(long i) throws IOException {
		// Emits the low 7 bits with the continuation bit set until no higher bits remain, so 300
		// becomes 0xAC 0x02. The unsigned shift makes negative values end after ten bytes.
		while ((i & ~0x7FL) != 0) {
			writeByte((byte) (((int) (i & 0x7FL)) | 0x80));
			i >>>= 7;
		}

		writeByte((byte) i);
	}

	@Override
	public void writeShort(short theShort) throws IOException {
		for (byte aByte : Shorts.toByteArray(theShort)) {
			writeByte(aByte);
		}
	}

	@Override
	public void writeChar(char theChar) throws IOException {
		writeByte((byte) (theChar >> 8));
		writeByte((byte) theChar);
	}

	@Override
	public void writeInt(int i) throws IOException {
		// Writes in big-endian
		writeByte((byte) (i >> 24));
		writeByte((byte) (i >> 16));
		writeByte((byte) (i >> 8));
		writeByte((byte) i);
	}

	@Override
	public void writeVInt(int i) throws IOException {
		// Uses the same scheme as writeVLong; negative ints take five bytes.
		while ((i & ~0x7F) != 0) {
			writeByte((byte) ((i & 0x7F) | 0x80));
			i >>>= 7;
		}

		writeByte((byte) i);
	}

	@Override
	public void writeString(String theValue) throws IOException {
		// The prefix counts encoded bytes rather than chars, which is what readString expects.
		byte[] aBytes = theValue.getBytes(Charsets.UTF_8);
		writeInt(aBytes.length);

		write(aBytes);
	}
}
