/*
 * Codec for fixed-length byte arrays in sorted disk storage. Each element is copied verbatim on
 * write and read back byte by byte into a new array, so the uncompressed size and the minimum and
 * maximum compressed sizes are all the configured length. The previous element is ignored in both
 * directions, so neighbours share no prefix.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Writes byte arrays of one fixed length as they are, without any compression or framing. Every
 * element written must have the length given to the constructor.
 */
public final class ByteArrayCompressor extends AbstractDataCompressor<byte[]> implements SortedDataCompressor<byte[]> {

	private final int mLength;

	public ByteArrayCompressor(final int theLength) {
		// A length of zero or less is rejected, e.g. new ByteArrayCompressor(0) throws
		// IllegalArgumentException, so every element takes at least one byte.
		Preconditions.checkArgument(theLength > 0, "Length must be positive: %s", theLength);
		mLength = theLength;
	}

	@Override
	protected void compressTo(final ByteWriter theWriter, final byte[] theElement) throws IOException {
		// A wrong-length array fails before anything is written, so it cannot shift the fixed-size
		// positions of the elements after it.
		Preconditions.checkArgument(theElement.length == mLength, "Expected %s bytes, got %s", mLength, theElement.length);
		theWriter.write(theElement, 0, mLength);
	}

	@Override
	protected void compressTo(final ByteWriter theWriter, final byte[] thePrevious, final byte[] theElement) throws IOException {
		compressTo(theWriter, theElement);
	}

	@Override
	protected byte[] decompressFrom(final ByteReader theReader) throws IOException {
		// Each read allocates a new array, so arrays returned by separate reads are never shared.
		final byte[] aResult = new byte[mLength];
		for (int i = 0; i < mLength; i++) {
			aResult[i] = theReader.readByte();
		}
		return aResult;
	}

	@Override
	protected byte[] decompressFrom(final ByteReader theReader, final byte[] thePrevious) throws IOException {
		return decompressFrom(theReader);
	}

	@Override
	protected byte[][] array(final int theSize) {
		return new byte[theSize][];
	}

	@Override
	public int uncompressedSize() {
		return mLength;
	}

	@Override
	public int compressedMinSize() {
		return mLength;
	}

	@Override
	public int compressedMaxSize() {
		return mLength;
	}
}
