/*
 * Describes per-predicate object-join cardinalities together with a marker byte telling callers
 * whether the data is usable; MemPropertyStatistics sums only statistics marked NON_EMPTY_MARKER.
 * UNAVAILABLE answers -1 for its cardinalities and size, EMPTY answers 0, and both do nothing in
 * forEach and reset.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.procedures.LongLongProcedure;

public interface ObjectJoinCardinality {
  byte NON_EMPTY_MARKER = 0;

  byte EMPTY_MARKER = 1;

  byte UNAVAILABLE_MARKER = 2;

	ObjectJoinCardinality UNAVAILABLE = new ObjectJoinCardinality() {

		@Override
		public long getJoinCardinality(long thePredicate) {
			return -1L;
		}

		@Override
		public long getTotalJoinCardinality() {
			return -1L;
		}

		@Override
		public int size() {
			return -1;
		}

		@Override
		public void forEach(LongLongProcedure theConsumer) {

		}

		@Override
		public void reset() {
			
		}

		@Override
    public byte getMarker() {
		  return UNAVAILABLE_MARKER;
    }

    @Override
    public int itemsSizeInBytes() {
      return 0;
    }
  };

	ObjectJoinCardinality EMPTY = new ObjectJoinCardinality() {
		@Override
		public long getJoinCardinality(long thePredicate) {
			return 0L;
		}

		@Override
		public long getTotalJoinCardinality() {
			return 0L;
		}

		@Override
		public void forEach(LongLongProcedure theConsumer) {

		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public void reset() {

		}

		@Override
		public byte getMarker() {
			return EMPTY_MARKER;
		}

    @Override
    public int itemsSizeInBytes() {
      return 0;
    }
	};

	byte getMarker();

  int itemsSizeInBytes();

  long getJoinCardinality(long thePredicate);

	long getTotalJoinCardinality();

	int size();

	void forEach(LongLongProcedure theConsumer);

	void reset();

	/**
	 * Both factories return the shared singletons, so comparing by identity with EMPTY or
	 * UNAVAILABLE matches them.
	 */
	static ObjectJoinCardinality getEmpty() {
		return EMPTY;
	}

	static ObjectJoinCardinality getUnavailable() {
		return UNAVAILABLE;
	}
}
