/*
 * Length-prefixed writing and reading of approximate multisets. On reading, the length is only
 * tested for zero, and the multiset reads its own bytes.
 */
package com.selrobex.drasator.index.statistics;

import java.io.IOException;
import java.util.function.Supplier;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

/**
 * Writes and reads approximate multisets inside persisted statistics: the multiset's length in bytes as a long (the
 * {@code Long.BYTES} that the callers' sizeInBytes count), then its bytes; a multiset of no bytes (the
 * {@link ApproximateLongMultiset#dummy() dummy}) is the length 0 alone and is read back as the dummy.
 */
final class LongSetsIO {

	private LongSetsIO() {
	}

	static void writeApproximateMultiset(final ByteWriter theWriter, final ApproximateLongMultiset theMultiset) throws IOException {
		// A null multiset is written like the dummy, as the length 0 alone.
		final long aLength = theMultiset == null ? 0 : theMultiset.sizeInBytes();
		theWriter.writeLong(aLength);
		if (aLength != 0) {
			theMultiset.write(theWriter);
		}
	}

	/**
	 * @param theFactory creates the (empty) multiset the counts are read into
	 */
	static ApproximateLongMultiset readApproximateMultiset(final ByteReader theReader, final Supplier<? extends ApproximateLongMultiset> theFactory) throws IOException {
		// A length of 0 always reads back as the dummy, whatever the factory would make.
		if (theReader.readLong() == 0) {
			return ApproximateLongMultiset.dummy();
		}
		// The factory decides the concrete type, which must match what was written.
		final ApproximateLongMultiset aMultiset = theFactory.get();
		aMultiset.read(theReader);
		return aMultiset;
	}
}
