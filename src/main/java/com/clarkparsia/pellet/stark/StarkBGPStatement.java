/*
 * An immutable subject–predicate–object pattern of nodes that serves as the statement type for
 * basic graph patterns. Equality and hashing cover all three nodes, so the same pattern built
 * twice matches in lookups and collapses in sets.
 */
package com.clarkparsia.pellet.stark;

import java.util.Objects;

/**
 * A triple pattern of a basic graph pattern.
 */
public final class StarkBGPStatement {

	private final StarkBGPNode mSubject;

	private final StarkBGPNode mPredicate;

	private final StarkBGPNode mObject;

	public StarkBGPStatement(final StarkBGPNode theSubject, final StarkBGPNode thePredicate, final StarkBGPNode theObject) {
		mSubject = theSubject;
		mPredicate = thePredicate;
		mObject = theObject;
	}

	public StarkBGPNode getSubject() {
		return mSubject;
	}

	public StarkBGPNode getPredicate() {
		return mPredicate;
	}

	public StarkBGPNode getObject() {
		return mObject;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (!(theObject instanceof StarkBGPStatement)) {
			return false;
		}
		final StarkBGPStatement aOther = (StarkBGPStatement) theObject;
		// Calls equals on this pattern's own parts, so those parts must be non-null for the
		// comparison to run.
		return mSubject.equals(aOther.mSubject) && mPredicate.equals(aOther.mPredicate) && mObject.equals(aOther.mObject);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mSubject, mPredicate, mObject);
	}

	@Override
	public String toString() {
		return mSubject + " " + mPredicate + " " + mObject;
	}
}
