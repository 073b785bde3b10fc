/*
 * Writes and reads tuples through the two hooks of AbstractDataCompressor. The overloads without a
 * previous tuple store a tuple on its own. The overloads with a previous tuple store the id
 * relative to it, so a reader must decode with the same previous tuple the writer used. Every
 * value passes through encode before it is written and through decode after it is read.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;

/**
 * Compressor of sorted {@link EqualityTuple equality tuples}: the id is written as the difference to the
 * previous id and the canonical in full, both as variable-length longs (zig-zag encoded, so the negative
 * marker values are written as well).
 */
public final class EqualityTupleCompressor extends AbstractDataCompressor<EqualityTuple> implements SortedDataCompressor<EqualityTuple> {

	/**
	 * Shared instance; the class holds no state.
	 */
	public static final EqualityTupleCompressor INSTANCE = new EqualityTupleCompressor();

	private EqualityTupleCompressor() {
	}

	/**
	 * Zig-zag keeps small magnitudes small: 0 maps to 0, -1 to 1, 1 to 2 and -2 to 3. For example,
	 * -1 shifts to -2, and the xor with all ones gives 1.
	 */
	private static long encode(final long theValue) {
		return (theValue << 1) ^ (theValue >> 63);
	}

	private static long decode(final long theValue) {
		return (theValue >>> 1) ^ -(theValue & 1);
	}

	@Override
	protected void compressTo(final ByteWriter theWriter, final EqualityTuple theElement) throws IOException {
		theWriter.writeVLong(encode(theElement.getID()));
		theWriter.writeVLong(encode(theElement.getCanonical()));
	}

	@Override
	protected void compressTo(final ByteWriter theWriter, final EqualityTuple thePrevious, final EqualityTuple theElement) throws IOException {
		// With a previous id of 1000 and an id of 1005, this writes encode(5) = 10, then the
		// canonical in full.
		theWriter.writeVLong(encode(theElement.getID() - thePrevious.getID()));
		theWriter.writeVLong(encode(theElement.getCanonical()));
	}

	@Override
	protected EqualityTuple decompressFrom(final ByteReader theReader) throws IOException {
		// The id is read before the canonical because it was written first.
		final long aID = decode(theReader.readVLong());
		return EqualityTuples.create(aID, decode(theReader.readVLong()));
	}

	@Override
	protected EqualityTuple decompressFrom(final ByteReader theReader, final EqualityTuple thePrevious) throws IOException {
		final long aID = thePrevious.getID() + decode(theReader.readVLong());
		return EqualityTuples.create(aID, decode(theReader.readVLong()));
	}

	@Override
	protected EqualityTuple[] array(final int theSize) {
		return new EqualityTuple[theSize];
	}

	@Override
	public int uncompressedSize() {
		// Two longs of 8 bytes each.
		return 16;
	}

	@Override
	public int compressedMinSize() {
		// At least one byte for each of the two values.
		return 2;
	}

	@Override
	public int compressedMaxSize() {
		// two variable-length longs of at most 10 bytes
		return 20;
	}
}
