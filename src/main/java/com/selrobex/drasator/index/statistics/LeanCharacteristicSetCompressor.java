/*
 * Serializes lean characteristic sets one at a time. It writes distinct subjects and statements as
 * variable-length longs, then the property counts, then one marker byte, followed by the object
 * counts only when the marker says there are some. Decoding reads the same sequence back. The
 * variants that take a previous set ignore it, so no set depends on its neighbour.
 */
package com.selrobex.drasator.index.statistics;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;

/**
 * Writes and reads {@link LeanCharacteristicSet}s: the number of subjects and statements, the property counts and
 * the approximate object counts (after a marker telling whether there are any).
 */
public class LeanCharacteristicSetCompressor extends AbstractDataCompressor<LeanCharacteristicSet> {

	private static final byte NO_OBJECT_COUNTS = 0;

	private static final byte OBJECT_COUNTS = 1;

	@Override
	protected LeanCharacteristicSet[] array(final int theSize) {
		return new LeanCharacteristicSet[theSize];
	}

	@Override
	protected void compressTo(final ByteWriter theWriter, final LeanCharacteristicSet theCurrent) throws IOException {
		theWriter.writeVLong(theCurrent.distinctSubjects());
		theWriter.writeVLong(theCurrent.statements());
		theCurrent.getPropertyCounts().write(theWriter);

		final ApproximateLongMultiset aObjectCounts = theCurrent.getApproximateObjectMultiset();
		// the empty (dummy) counts are not written, they cannot be read back
		if (aObjectCounts.size() == 0) {
			// Empty object counts become the marker alone, and reading such a marker yields the
			// dummy again.
			theWriter.writeByte(NO_OBJECT_COUNTS);
		}
		else {
			theWriter.writeByte(OBJECT_COUNTS);
			aObjectCounts.write(theWriter);
		}
	}

	/**
	 * Each set is written on its own
	 */
	@Override
	protected void compressTo(final ByteWriter theWriter, final LeanCharacteristicSet thePrevious, final LeanCharacteristicSet theCurrent) throws IOException {
		compressTo(theWriter, theCurrent);
	}

	@Override
	protected LeanCharacteristicSet decompressFrom(final ByteReader theReader) throws IOException {
		final long aDistinct = theReader.readVLong();
		final long aStatements = theReader.readVLong();

		final LongMultiset aPropertyCounts = new HPPCLongMultiset();
		aPropertyCounts.read(theReader);

		final ApproximateLongMultiset aObjectCounts;
		// Any marker byte other than OBJECT_COUNTS is read as no object counts.
		if (theReader.readByte() == OBJECT_COUNTS) {
			// The counts are read into a freshly created empty sketch.
			aObjectCounts = CountMedianMinSketch.createEmpty();
			aObjectCounts.read(theReader);
		}
		else {
			aObjectCounts = ApproximateLongMultiset.dummy();
		}

		// Read as distinct then statements, but passed as statements then distinct, to match the
		// constructor.
		return new LeanCharacteristicSet(aStatements, aDistinct, aPropertyCounts, aObjectCounts);
	}

	@Override
	protected LeanCharacteristicSet decompressFrom(final ByteReader theReader, final LeanCharacteristicSet thePrevious) throws IOException {
		return decompressFrom(theReader);
	}

	@Override
	public int uncompressedSize() {
		// Sized by the bound that RestrictedCharacteristicSetCompressor gives for a characteristic
		// set.
		return RestrictedCharacteristicSetCompressor.characteristicSetSizeUpperBound();
	}
}
