/*
 * Both tuple kinds delegate equals, hashCode and toString to the static helpers here. So an
 * immutable tuple and a mutable tuple with the same id and canonical are equal and hash alike.
 */
package com.selrobex.drasator.reasoning.equality;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Factory of {@link EqualityTuple equality tuples}.
 */
public final class EqualityTuples {

	private EqualityTuples() {
		throw new AssertionError();
	}

	/**
	 * A tuple whose values cannot change
	 */
	public static EqualityTuple create(final long theID, final long theCanonical) {
		return new ImmutableEqualityTuple(theID, theCanonical);
	}

	/**
	 * A tuple whose values can be set
	 */
	public static MutableEqualityTuple mutable(final long theID, final long theCanonical) {
		return new MutableEqualityTuple(theID, theCanonical);
	}

	/**
	 * Compares only id and canonical, and accepts any EqualityTuple implementation.
	 */
	static boolean equals(final EqualityTuple theTuple, final Object theObj) {
		if (theTuple == theObj) {
			return true;
		}
		if (!(theObj instanceof EqualityTuple)) {
			return false;
		}
		final EqualityTuple aOther = (EqualityTuple) theObj;
		return theTuple.getID() == aOther.getID() && theTuple.getCanonical() == aOther.getCanonical();
	}

	static int hashCode(final EqualityTuple theTuple) {
		// For id 1 and canonical 2 the hash is 31 * 1 + 2 = 33, since Longs.hashCode of a small
		// non-negative long is the long itself.
		return 31 * Longs.hashCode(theTuple.getID()) + Longs.hashCode(theTuple.getCanonical());
	}

	static String toString(final EqualityTuple theTuple) {
		// Prints the raw ids, e.g. (1 -> 2).
		return "(" + theTuple.getID() + " -> " + theTuple.getCanonical() + ")";
	}

	/**
	 * Its fields are final, so the values are fixed after construction.
	 */
	private static final class ImmutableEqualityTuple implements EqualityTuple {

		private final long mID;

		private final long mCanonical;

		private ImmutableEqualityTuple(final long theID, final long theCanonical) {
			mID = theID;
			mCanonical = theCanonical;
		}

		@Override
		public long getID() {
			return mID;
		}

		@Override
		public long getCanonical() {
			return mCanonical;
		}

		@Override
		public boolean equals(final Object theObj) {
			return EqualityTuples.equals(this, theObj);
		}

		@Override
		public int hashCode() {
			return EqualityTuples.hashCode(this);
		}

		@Override
		public String toString() {
			return EqualityTuples.toString(this);
		}
	}
}
