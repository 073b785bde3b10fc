package com.selrobex.drasator.index.statistics;

import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Represents an (estimated) query selectivity. Also contains information about the hierarchy of optimization, i.e.
 * ranks joins involving specific patterns first.
 */
public final class Selectivity implements Comparable<Selectivity> {

	
	/**
	 * Used for ranking the hierarchy of optimizations.
	 *
	 */
	enum Rank { 
		/**
		 * Declaration order is the ranking. compareTo puts Star first and ServiceService last, so
		 * reordering these values changes the result of every comparison.
		 */
		Star, 
		Chain, 
		FunctionalChain,
		Other, 
		ServiceService 
	}
	
	private final double mNumerator;
	private final double mDenominator;
	final Rank mRank;
	final Accuracy mAccuracy;
	
	Selectivity(double theNumerator, double theDenominator, Rank theRank, Accuracy theAccuracy) {
		mNumerator = theNumerator;
		mDenominator = theDenominator;
		mRank = theRank;
		mAccuracy = theAccuracy;
	}

	/**
	 * Orders by rank, then lower selectivity first.
	 */
	@Override
	public int compareTo(Selectivity o) {
		// Rank decides first. Value only breaks ties within the same rank.
		int cmpRank = mRank.compareTo(o.mRank);
		return cmpRank != 0 ? cmpRank : Doubles.compare(value(), o.value());
	}

	/**
	 * Get the scalar value, capped at 1.
	 * 
	 */
	public double value() {
		// Example: 3/10 gives 0.3, while 30/10 is capped to 1.
		return Math.min(1, mNumerator / mDenominator);
	}

	/**
	 * Compute value * mult
	 * 
	 */
	public double multiply(double multiplier) {
		// multiplying by the denominator yields the numerator directly, capped at the denominator
		return multiplier == mDenominator ? Math.min(mNumerator, mDenominator) : value() * multiplier;
	}

	public Accuracy accuracy() {
		return mAccuracy;
	}

	@Override
	public boolean equals(Object obj) {		
		return obj == this; // identity equality, consistent with the default hashCode
	}

	@Override
	public String toString() {
		return "(" + value() + ", " + mRank + ", " + mAccuracy + ")";
	}
	
}
