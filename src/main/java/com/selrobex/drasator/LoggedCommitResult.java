/*
 * Adds the transaction id to a commit's added and removed counts and folds it into equality,
 * hashing and the text form, e.g. tx=t1, added=3, removed=0.
 */
package com.selrobex.drasator;

import java.util.Objects;

/**
 * The result of a commit as it is written to the logs and events: the transaction and the counts of the triples it
 * added and removed.
 */
public class LoggedCommitResult extends CommitResult {

	private final String mTxId;

	public LoggedCommitResult(final String theTxId, final long theAdded, final long theRemoved) {
		super(theAdded, theRemoved);
		mTxId = theTxId;
	}

	public String getTxId() {
		return mTxId;
	}

	@Override
	public boolean equals(final Object theObj) {
		return super.equals(theObj) && Objects.equals(mTxId, ((LoggedCommitResult) theObj).mTxId);
	}

	@Override
	public int hashCode() {
		// Combines the counts' hash with the id, matching equals, which also compares both.
		return Objects.hash(super.hashCode(), mTxId);
	}

	@Override
	public String toString() {
		return "tx=" + mTxId + ", added=" + getAdded() + ", removed=" + getRemoved();
	}
}
