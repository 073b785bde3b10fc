/*
 * A value type that names a query rewriting and records whether it is robust under constant
 * replacement. Instances come only from the two factories, which fix that flag, and instances
 * compare by both fields.
 */
package com.selrobex.drasator.db;

import java.util.Objects;

/**
 * Names a way in which a connection rewrites the queries run through it (reasoning, virtual graphs, literal index ...).
 * Plans are cached per set of rewritings. A rewriting is robust under constant replacement when a plan made for a
 * query stays valid after a constant in it is replaced by another one.
 */
public final class QueryRewriting {

	private final String mName;

	private final boolean mRobustUnderConstantReplacement;

	private QueryRewriting(final String theName, final boolean theRobust) {
		mName = theName;
		mRobustUnderConstantReplacement = theRobust;
	}

	/**
	 * A rewriting that does not depend on the constants of the query
	 */
	public static QueryRewriting of(final String theName) {
		return new QueryRewriting(theName, true);
	}

	/**
	 * A rewriting whose result depends on the constants of the query
	 */
	public static QueryRewriting constantSpecific(final String theName) {
		return new QueryRewriting(theName, false);
	}

	public String name() {
		return mName;
	}

	public boolean isRobustUnderConstantReplacement() {
		return mRobustUnderConstantReplacement;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		if (!(theObj instanceof QueryRewriting)) {
			return false;
		}
		final QueryRewriting aOther = (QueryRewriting) theObj;
		// Both fields are compared, so of("x") and constantSpecific("x") are unequal and count as
		// different plan-cache keys.
		return mName.equals(aOther.mName) && mRobustUnderConstantReplacement == aOther.mRobustUnderConstantReplacement;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, which keeps sets of rewritings
		// consistent.
		return Objects.hash(mName, mRobustUnderConstantReplacement);
	}

	@Override
	public String toString() {
		// Prints only the name, so a robust rewriting and a constant-specific rewriting with the
		// same name print alike.
		return mName;
	}
}
