/*
 * Holds the two triple counts of a commit as an immutable value; merge adds them field by field,
 * and two results are equal when both counts match.
 */
package com.selrobex.drasator;

import java.util.Objects;

/**
 * The number of triples a commit added and removed.
 */
public class CommitResult {

	/**
	 * Shared zero result: it equals any new CommitResult(0, 0), and merging with it leaves the
	 * other result's counts.
	 */
	public static final CommitResult EMPTY = new CommitResult(0, 0);

	private final long added;

	private final long removed;

	public CommitResult(final long theAdded, final long theRemoved) {
		added = theAdded;
		removed = theRemoved;
	}

	/**
	 * The result of two commits together
	 */
	public static CommitResult merge(final CommitResult theFirst, final CommitResult theSecond) {
		// (3 added, 1 removed) merged with (2, 4) gives (5, 5); the long sums wrap on overflow.
		return new CommitResult(theFirst.getAdded() + theSecond.getAdded(), theFirst.getRemoved() + theSecond.getRemoved());
	}

	public long getAdded() {
		return added;
	}

	public long getRemoved() {
		return removed;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		// Comparing with getClass means a subclass instance never equals a plain CommitResult,
		// even with the same counts.
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		final CommitResult aOther = (CommitResult) theObj;
		return added == aOther.added && removed == aOther.removed;
	}

	@Override
	public int hashCode() {
		return Objects.hash(added, removed);
	}

	@Override
	public String toString() {
		return "CommitResult{added=" + added + ", removed=" + removed + "}";
	}
}
