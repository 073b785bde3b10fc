/*
 * Setters change the tuple in place and return it, so calls chain, e.g.
 * t.setID(4).setCanonical(2). The constructor is package-private, so code outside the package gets
 * these tuples from EqualityTuples.mutable.
 */
package com.selrobex.drasator.reasoning.equality;

/**
 * An {@link EqualityTuple} whose values can be changed, e.g. to be reused as the target of skips.
 */
public final class MutableEqualityTuple implements EqualityTuple {

	private long mID;

	private long mCanonical;

	MutableEqualityTuple(final long theID, final long theCanonical) {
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

	public MutableEqualityTuple setID(final long theID) {
		mID = theID;
		return this;
	}

	public MutableEqualityTuple setCanonical(final long theCanonical) {
		mCanonical = theCanonical;
		return this;
	}

	public MutableEqualityTuple set(final long theID, final long theCanonical) {
		mID = theID;
		mCanonical = theCanonical;
		return this;
	}

	/**
	 * Equality and hash follow the current values, so a tuple changed while held in a hash set is
	 * looked up under its old values.
	 */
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
