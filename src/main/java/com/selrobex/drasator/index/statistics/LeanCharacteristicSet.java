/*
 * A characteristic set whose subject and statement counts are stored as given rather than derived.
 * It keeps exact per-property counts in a multiset and object counts in an approximate multiset,
 * which answers with the caller's default when it does not know. The compressor writes it through
 * its getters, and valueSizeInBytes sizes that output.
 */
package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongLongHashMap;

/**
 * A characteristic set as kept in the statistics: the statement counts of its properties and an approximate count of
 * the objects of its statements.
 */
public final class LeanCharacteristicSet implements CharacteristicSet {

	private final long mStatements;

	private final long mDistinctSubjects;

	private final LongMultiset mPropertyCounts;

	private final ApproximateLongMultiset mObjectCounts;

	/**
	 * Note the argument order: statements come before distinct subjects.
	 */
	public LeanCharacteristicSet(final long theStatements, final long theDistinctSubjects, final LongMultiset thePropertyCounts,
	                             final ApproximateLongMultiset theObjectCounts) {
		mStatements = theStatements;
		mDistinctSubjects = theDistinctSubjects;
		mPropertyCounts = thePropertyCounts;
		mObjectCounts = theObjectCounts;
	}

	/**
	 * @return a set of the properties without subjects or statements
	 */
	public static LeanCharacteristicSet empty(final long[] theProperties) {
		// The map is sized for the properties up front. Each property is added with a count of 0,
		// alongside zero subjects, zero statements and the dummy object counts.
		final LongMultiset aProperties = new HPPCLongMultiset(new LongLongHashMap(theProperties.length));
		for (long aProperty : theProperties) {
			aProperties.add(aProperty, 0L);
		}
		return new LeanCharacteristicSet(0L, 0L, aProperties, ApproximateLongMultiset.dummy());
	}

	@Override
	public Signature signature() {
		// the constructor sorts the keys
		return new Signature(mPropertyCounts.elements(), false);
	}

	@Override
	public long distinctSubjects() {
		return mDistinctSubjects;
	}

	@Override
	public long statements() {
		return mStatements;
	}

	@Override
	public long propertyCount(final long theProperty) {
		// Exact, unlike objectCount.
		return mPropertyCounts.count(theProperty);
	}

	@Override
	public long objectCount(final long theObject, final long theDefault) {
		// Passes the default through to the approximate counts, which decide when to use it.
		return mObjectCounts.count(theObject, theDefault);
	}

	public LongMultiset getPropertyCounts() {
		return mPropertyCounts;
	}

	public ApproximateLongMultiset getApproximateObjectMultiset() {
		return mObjectCounts;
	}

	/**
	 * @return an upper bound of the size of the set as written by {@link LeanCharacteristicSetCompressor}
	 */
	public int valueSizeInBytes() {
		// exact, since a stored value is read to its end: the two counts (longs of fixed width in the batch and array
		// writers), the property counts, the marker of the object counts and the object counts if there are any
		return 2 * Long.BYTES + mPropertyCounts.sizeInBytes() + 1 + (mObjectCounts.size() == 0 ? 0 : mObjectCounts.sizeInBytes());
	}

	@Override
	public String toString() {
		// The object counts are left out of the text.
		return "Distinct => " + mDistinctSubjects + ", statements => " + mStatements + ", " + mPropertyCounts;
	}
}
