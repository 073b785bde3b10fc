/*
 * An immutable pair of a constant and an inclusiveness flag, built only through inclusive or
 * exclusive.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * A bound of a literal range scan: a constant, included in the range or not.
 */
final class RangeBound {

	private final Constant mBound;

	private final boolean mInclusive;

	private RangeBound(final Constant theBound, final boolean theInclusive) {
		mBound = theBound;
		mInclusive = theInclusive;
	}

	static RangeBound inclusive(final Constant theBound) {
		return new RangeBound(theBound, true);
	}

	static RangeBound exclusive(final Constant theBound) {
		return new RangeBound(theBound, false);
	}

	Constant getBound() {
		return mBound;
	}

	boolean isInclusive() {
		return mInclusive;
	}

	@Override
	public String toString() {
		// Prints only an opening bracket and the constant: an exclusive bound prints as "("
		// followed by the constant.
		return (mInclusive ? "[" : "(") + mBound;
	}
}
