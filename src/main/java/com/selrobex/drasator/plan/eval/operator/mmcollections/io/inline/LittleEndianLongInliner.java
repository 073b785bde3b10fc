/*
 * Reads and writes the fields of an inlined prefix long on little-endian machines. Prefix byte k
 * is bits 8k to 8k+7, so the type byte is the low byte and each field is one right shift away.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * A {@link LongInliner} for little-endian platforms: the eight bytes of a prefix are written in
 * native order, so read back as one long the type byte is the lowest byte, and byte {@code k} of
 * the prefix is {@code (value >>> 8k) & 0xFF}.
 */
public final class LittleEndianLongInliner extends LongInliner {

	@Override
	protected void inlineLong(final ByteWriter theByteWriter, final long theValue) throws IOException {
		// the seven low-order bytes, lowest first, so that they read back as bits 8..63
		for (int i = 0; i < Long.BYTES - 1; i++) {
			// i runs from 0 to 6 and writes the lowest bits first, so they follow the type byte in
			// memory and read back shifted up by one byte.
			theByteWriter.writeByte((byte) (theValue >>> (8 * i)));
		}
	}

	@Override
	public byte readType(final long theInlinedLongValue) {
		return (byte) theInlinedLongValue;
	}

	@Override
	public byte readStringLength(final long theInlinedLongValue) {
		return (byte) (theInlinedLongValue >>> 8);
	}

	@Override
	public char readChar(final long theInlinedLongValue, final int theIndex) {
		// chars start at byte 2, two bytes each
		return (char) (theInlinedLongValue >>> (16 + 16 * theIndex));
	}

	@Override
	public boolean readBoolean(final long theInlinedLongValue) {
		return (byte) (theInlinedLongValue >>> 8) != 0;
	}

	@Override
	public int readInt(final long theInlinedLongValue) {
		// four bytes from byte 1
		return (int) (theInlinedLongValue >>> 8);
	}

	@Override
	public long readLong(final long theInlinedLongValue) {
		// seven bytes from byte 1; the arithmetic shift restores the sign
		return theInlinedLongValue >> 8;
	}
}
