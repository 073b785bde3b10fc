/*
 * Reads and writes the fields of an inlined prefix long on big-endian machines. Prefix byte k
 * occupies bits 56-8k through 63-8k, so every field is taken out with an unsigned right shift and
 * a narrowing cast.
 */
package com.selrobex.drasator.plan.eval.operator.mmcollections.io.inline;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;

/**
 * A {@link LongInliner} for big-endian platforms: the eight bytes of a prefix are written in
 * native order, so read back as one long the type byte is the highest byte, and byte {@code k} of
 * the prefix is {@code (value >>> (56 - 8k)) & 0xFF}.
 */
public final class BigEndianLongInliner extends LongInliner {

	@Override
	protected void inlineLong(final ByteWriter theByteWriter, final long theValue) throws IOException {
		// the seven low-order bytes, highest first, so that they read back as bits 0..55
		for (int i = Long.BYTES - 2; i >= 0; i--) {
			// i runs from 6 down to 0, so bits 48..55 are written first and bits 0..7 last, which
			// big-endian reading places at the low end of the long.
			theByteWriter.writeByte((byte) (theValue >>> (8 * i)));
		}
	}

	@Override
	public byte readType(final long theInlinedLongValue) {
		return (byte) (theInlinedLongValue >>> 56);
	}

	@Override
	public byte readStringLength(final long theInlinedLongValue) {
		return (byte) (theInlinedLongValue >>> 48);
	}

	@Override
	public char readChar(final long theInlinedLongValue, final int theIndex) {
		// chars start at byte 2, two bytes each
		return (char) (theInlinedLongValue >>> (32 - 16 * theIndex));
	}

	@Override
	public boolean readBoolean(final long theInlinedLongValue) {
		return (byte) (theInlinedLongValue >>> 48) != 0;
	}

	@Override
	public int readInt(final long theInlinedLongValue) {
		// four bytes from byte 1
		return (int) (theInlinedLongValue >>> 24);
	}

	@Override
	public long readLong(final long theInlinedLongValue) {
		// seven bytes from byte 1; shifting up and back restores the sign
		return (theInlinedLongValue << 8) >> 8;
	}
}
