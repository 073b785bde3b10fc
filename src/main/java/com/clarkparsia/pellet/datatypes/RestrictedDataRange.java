/*
 * Holds a datatype with an optional lower and an optional upper bound, each inclusive or
 * exclusive, where a null bound means none. applyConstrainingFacet returns a new range when a
 * bound facet tightens it and the same instance otherwise. contains checks both bounds through
 * DatatypeReasonerImpl.compare.
 */
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.builtins.Facets;
import com.clarkparsia.pellet.api.term.entity.Facet;

/**
 * The values of a datatype between optional lower and upper bounds.
 */
public final class RestrictedDataRange {

	private final Datatype<?> mDatatype;

	private final Object mLower;

	private final boolean mLowerInclusive;

	private final Object mUpper;

	private final boolean mUpperInclusive;

	/**
	 * Only classes of this package can build a range; other code narrows one with
	 * applyConstrainingFacet.
	 */
	RestrictedDataRange(final Datatype<?> theDatatype, final Object theLower, final boolean theLowerInclusive, final Object theUpper,
	                    final boolean theUpperInclusive) {
		mDatatype = theDatatype;
		mLower = theLower;
		mLowerInclusive = theLowerInclusive;
		mUpper = theUpper;
		mUpperInclusive = theUpperInclusive;
	}

	public Datatype<?> getDatatype() {
		return mDatatype;
	}

	/**
	 * This range narrowed by a bound facet (min/max, inclusive or exclusive) with the value.
	 *
	 * @throws IllegalArgumentException for another facet
	 */
	public RestrictedDataRange applyConstrainingFacet(final Facet theFacet, final Object theValue) {
		if (Facets.MIN_INCLUSIVE.equals(theFacet) || Facets.MIN_EXCLUSIVE.equals(theFacet)) {
			// A new lower bound is kept only if it is tighter. With a lower bound of 5 inclusive,
			// minExclusive 3 compares as -1 and leaves the range unchanged, while minExclusive 5
			// replaces it with 5 exclusive. An absent or incomparable old bound is simply
			// replaced.
			final Integer aCompare = mLower == null ? null : DatatypeReasonerImpl.compare(theValue, mLower);
			if (aCompare != null && (aCompare < 0 || (aCompare == 0 && !mLowerInclusive))) {
				return this;
			}
			return new RestrictedDataRange(mDatatype, theValue, Facets.MIN_INCLUSIVE.equals(theFacet), mUpper, mUpperInclusive);
		}
		else if (Facets.MAX_INCLUSIVE.equals(theFacet) || Facets.MAX_EXCLUSIVE.equals(theFacet)) {
			// Mirrors the lower bound: a larger value, or an equal value against an exclusive
			// bound, leaves the range unchanged.
			final Integer aCompare = mUpper == null ? null : DatatypeReasonerImpl.compare(theValue, mUpper);
			if (aCompare != null && (aCompare > 0 || (aCompare == 0 && !mUpperInclusive))) {
				return this;
			}
			return new RestrictedDataRange(mDatatype, mLower, mLowerInclusive, theValue, Facets.MAX_INCLUSIVE.equals(theFacet));
		}
		throw new IllegalArgumentException("Unsupported facet: " + theFacet);
	}

	/**
	 * Whether the value is between the bounds.
	 *
	 * @throws IllegalArgumentException when the value cannot be compared with a bound
	 */
	public boolean contains(final Object theValue) {
		return within(mLower, mLowerInclusive, theValue, 1) && within(mUpper, mUpperInclusive, theValue, -1);
	}

	private static boolean within(final Object theBound, final boolean theInclusive, final Object theValue, final int theSign) {
		if (theBound == null) {
			return true;
		}
		final Integer aCompare = DatatypeReasonerImpl.compare(theValue, theBound);
		if (aCompare == null) {
			throw new IllegalArgumentException("Incomparable values: " + theValue + ", " + theBound);
		}
		// theSign is 1 for the lower bound and -1 for the upper one, so the value must lie
		// strictly beyond the bound, or equal it when inclusive; e.g. upper 10 exclusive with
		// value 10 gives 0 and fails.
		return aCompare * theSign > 0 || (theInclusive && aCompare == 0);
	}
}
