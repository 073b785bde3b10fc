/*
 * Encodes elements one at a time, each into its own block, until the byte budget would be
 * exceeded; uncompressLazy reads back one block per call. For each element, compress pulls its
 * longs and encodes them into a scratch buffer. It copies and commits the element only if the
 * whole block still fits, so the iterator keeps every element that was not written.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.mem.MemoryByteWriter;

/**
 * A frame-of-reference compressor of longs: each block holds the number of its longs, the smallest long and the
 * bit width of the differences to it, then the differences packed in that width. A block holds the longs of one
 * element, so the output can stop after any element.
 */
final class SimplePFORLongCompressor implements BlockBasedLongArrayCompressor {

	/**
	 * Only sizes the reader's array; compress writes blocks of exactly one element's longs.
	 */
	private static final int DEFAULT_MAX_BLOCK_SIZE = 128;

	private final int mMaxBlockSize;

	SimplePFORLongCompressor() {
		this(DEFAULT_MAX_BLOCK_SIZE);
	}

	SimplePFORLongCompressor(final int theMaxBlockSize) {
		mMaxBlockSize = theMaxBlockSize;
	}

	@Override
	public int getMinBlockSize() {
		return 1;
	}

	@Override
	public int getMaxBlockSize() {
		return mMaxBlockSize;
	}

	@Override
	public void compress(final ElementToLongIterator theLongs, final int theMaxSize, final ByteWriter theWriter) throws IOException {
		final int aElementSize = theLongs.getElementSize();
		final long[] aBlock = new long[aElementSize];
		// Scratch space of 16 bytes for the header plus 9 per long. It is rewound and reused for
		// every element.
		final MemoryByteWriter aEncoded = new MemoryByteWriter(16 + aElementSize * 9);
		long aWritten = 0;

		while (theLongs.hasNext()) {
			for (int i = 0; i < aElementSize; i++) {
				aBlock[i] = theLongs.next();
			}

			aEncoded.setPosition(0);
			encode(aBlock, aElementSize, aEncoded);
			// The encoded length of this element alone, since the scratch writer was rewound to 0.
			final int aLength = (int) aEncoded.getPosition();

			// the element stays in its source when it does not fit
			if (aWritten + aLength > theMaxSize) {
				return;
			}
			theWriter.write(aEncoded.getArray(), 0, aLength);
			aWritten += aLength;
			theLongs.commitElement();
		}
	}

	private static void encode(final long[] theBlock, final int theCount, final ByteWriter theWriter) throws IOException {
		long aMin = Long.MAX_VALUE;
		long aMax = Long.MIN_VALUE;
		for (int i = 0; i < theCount; i++) {
			aMin = Math.min(aMin, theBlock[i]);
			aMax = Math.max(aMax, theBlock[i]);
		}
		// The bits needed for the largest difference. For example, values 10, 12 and 17 give min
		// 10, largest difference 7 and width 3. All-equal values give width 0 and no packed bytes.
		final int aWidth = 64 - Long.numberOfLeadingZeros(aMax - aMin);

		theWriter.writeVInt(theCount);
		theWriter.writeLong(aMin);
		theWriter.writeByte((byte) aWidth);

		long aBits = 0;
		int aBitCount = 0;
		for (int i = 0; i < theCount; i++) {
			final long aDiff = theBlock[i] - aMin;
			for (int b = 0; b < aWidth; b++) {
				// Packs each difference most significant bit first and emits a byte every 8 bits.
				// In the example, differences 0, 2 and 7 become bits 000 010 111, which is byte
				// 00001011 and then a single leftover 1.
				aBits = (aBits << 1) | ((aDiff >>> (aWidth - 1 - b)) & 1L);
				if (++aBitCount == 8) {
					theWriter.writeByte((byte) aBits);
					aBits = 0;
					aBitCount = 0;
				}
			}
		}
		if (aBitCount > 0) {
			// Left-aligns the last partial byte and pads it with zeros, so the leftover 1 becomes
			// 10000000. The reader takes bits from the top.
			theWriter.writeByte((byte) (aBits << (8 - aBitCount)));
		}
	}

	@Override
	public int uncompressLazy(final ByteReader theData, final DirectLongBufferWriter theWriter) throws IOException {
		// No bytes left means no more blocks; DecompressingLongIterator treats the 0 as the end.
		if (theData.getPosition() >= theData.length()) {
			return 0;
		}

		final int aCount = theData.readVInt();
		final long aMin = theData.readLong();
		final int aWidth = theData.readByte();

		// The bit buffer starts empty for each block, because the encoder padded the previous
		// block to a byte boundary.
		int aByte = 0;
		int aBitsLeft = 0;
		for (int i = 0; i < aCount; i++) {
			long aDiff = 0;
			for (int b = 0; b < aWidth; b++) {
				if (aBitsLeft == 0) {
					aByte = theData.readByte() & 0xFF;
					aBitsLeft = 8;
				}
				// Takes the next bit from the top of the current byte, in the same order the
				// encoder wrote them.
				aDiff = (aDiff << 1) | ((aByte >>> --aBitsLeft) & 1);
			}
			// Writes aCount longs with no check of the writer's remaining room, so the array set
			// on the writer must hold the block.
			theWriter.write(aMin + aDiff);
		}
		return aCount;
	}
}
