/*
 * Keeps a multiset of long elements as a map from element to count, using HPPC's long-to-long map.
 * The serialized form is the entry count, then a check code derived from it by ErrorDetection,
 * then each key and count as two longs. Reading verifies the check code and rebuilds a new map
 * from the stored pairs. The no-argument constructor leaves the map unset until read installs one.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.LongLongMap;
import com.carrotsearch.hppc.cursors.LongLongCursor;
import com.carrotsearch.hppc.procedures.LongLongProcedure;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * An implementation of multiset using HPPC maps
 */
public class HPPCLongMultiset implements LongMultiset {

	private LongLongMap mMap;

	public HPPCLongMultiset() {
	}

	public HPPCLongMultiset(LongLongMap theMap) {
		mMap = theMap;
	}

	@Override
	public int size() {
		return mMap.size();
	}

	@Override
	public long count(long theElement) {
		// HPPC's get returns 0 for a key that is not in the map, so an absent element counts as
		// zero.
		return mMap.get(theElement);
	}

	@Override
	public long[] elements() {
		return mMap.keys().toArray();
	}

	@Override
	public void add(long theElement, long theCount) {
		// addTo inserts the element with theCount if it is absent, or adds theCount to its current
		// count.
		mMap.addTo(theElement, theCount);
	}

	@Override
	public void increment(long theElement) {
		mMap.addTo(theElement, 1L);
	}

	@Override
	public void forEach(LongLongProcedure theConsumer) {
		mMap.forEach(theConsumer);
	}

	@Override
	public int sizeInBytes() {
		// two ints of header plus two longs per entry
		return 8 + Utilities.multiplyIntPowerOfTwoAsInt(mMap.size(), 4);
	}

	@Override
	public void write(ByteWriter theWriter) throws IOException {
		theWriter.writeInt(mMap.size());
		theWriter.writeInt(ErrorDetection.code(mMap.size()));

		for (LongLongCursor aCursor : mMap) {
			theWriter.writeLong(aCursor.key);
			theWriter.writeLong(aCursor.value);
		}
	}

	@Override
	public void read(ByteReader theReader) throws IOException {
		final int aSize = theReader.readInt();
		// A mismatch between the stored code and the size fails before any entries are read or the
		// current map is replaced.
		if (ErrorDetection.error(theReader.readInt(), aSize)) {
			throw new IOException("Corrupted input");
		}

		mMap = new LongLongHashMap(aSize);
		for (int i = 0; i < aSize; i++) {
			final long aProperty = theReader.readLong();
			final long aCounter = theReader.readLong();
			mMap.put(aProperty, aCounter);
		}
	}

	@Override
	public void clear() {
		mMap.clear();
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
