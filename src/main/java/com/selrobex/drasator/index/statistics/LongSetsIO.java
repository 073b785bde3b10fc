package com.selrobex.drasator.index.statistics;

import java.io.IOException;
import java.util.function.Supplier;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

/**
 * Writes and reads approximate multisets inside persisted statistics. An empty multiset is written as a marker only
 * and read back as the {@link ApproximateLongMultiset#dummy() dummy}.
 */
final class LongSetsIO {

	private static final byte EMPTY = 0;

	private static final byte NOT_EMPTY = 1;

	private LongSetsIO() {
	}

	static void writeApproximateMultiset(final ByteWriter theWriter, final ApproximateLongMultiset theMultiset) throws IOException {
		if (theMultiset == null || theMultiset.size() == 0) {
			theWriter.writeByte(EMPTY);
		}
		else {
			theWriter.writeByte(NOT_EMPTY);
			theMultiset.write(theWriter);
		}
	}

	/**
	 * @param theFactory creates the (empty) multiset the counts are read into
	 */
	static ApproximateLongMultiset readApproximateMultiset(final ByteReader theReader, final Supplier<? extends ApproximateLongMultiset> theFactory) throws IOException {
		if (theReader.readByte() == EMPTY) {
			return ApproximateLongMultiset.dummy();
		}
		final ApproximateLongMultiset aMultiset = theFactory.get();
		aMultiset.read(theReader);
		return aMultiset;
	}
}
