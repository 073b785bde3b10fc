/*
 * Holds one snapshot of an MVCC transaction's begin and commit timestamps, isolation level and
 * state. From these it decides whose writes this transaction may see and which writers it
 * conflicts with. Only the writable flag can change. It is volatile, so a flip by
 * upgradeToWritable is seen by other threads calling isWritable. Equality and hashing go by the
 * begin timestamp alone, so instances of the same transaction taken at different states compare
 * equal.
 */
package com.selrobex.mvcc.impl.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>A transaction as known at one moment: its timestamps, isolation level and state. The state of an instance
 * does not change when the transaction finishes; the oracle or the transaction store return an up to date
 * instance. Only an active transaction can be made writable in place. Two instances are equal when they have the
 * same begin timestamp, i.e. are the same transaction.</p>
 */
public final class TxnImpl implements Txn {

	private final long mBeginTimestamp;

	private final long mCommitTimestamp;

	private final IsolationLevel mIsolationLevel;

	private final State mState;

	private volatile boolean mWritable;

	/**
	 * Create a transaction that has not committed
	 */
	public TxnImpl(final long theBeginTimestamp, final IsolationLevel theIsolationLevel, final State theState, final boolean theWritable) {
		// -1 stands for "no commit timestamp". The comparisons below read a commit timestamp only
		// after isCommitted() has returned true.
		this(theBeginTimestamp, -1L, theIsolationLevel, theState, theWritable);
	}

	public TxnImpl(final long theBeginTimestamp, final long theCommitTimestamp, final IsolationLevel theIsolationLevel, final State theState, final boolean theWritable) {
		mBeginTimestamp = theBeginTimestamp;
		mCommitTimestamp = theCommitTimestamp;
		mIsolationLevel = Preconditions.checkNotNull(theIsolationLevel);
		mState = Preconditions.checkNotNull(theState);
		mWritable = theWritable;
	}

	/**
	 * Make this active transaction writable
	 */
	void upgradeToWritable() {
		// mState is final, so an instance created in any state other than ACTIVE can never be
		// upgraded and always throws IllegalStateException here.
		Preconditions.checkState(mState == State.ACTIVE, "Only an active transaction can become writable");
		mWritable = true;
	}

	@Override
	public long beginTimestamp() {
		return mBeginTimestamp;
	}

	@Override
	public long commitTimestamp() {
		return mCommitTimestamp;
	}

	@Override
	public IsolationLevel isolationLevel() {
		return mIsolationLevel;
	}

	@Override
	public State currentState() {
		return mState;
	}

	@Override
	public boolean isWritable() {
		return mWritable;
	}

	@Override
	public boolean canSee(final Txn theOther) {
		if (theOther.beginTimestamp() == mBeginTimestamp) {
			// a transaction sees its own writes
			return true;
		}

		switch (mIsolationLevel) {
			case READ_UNCOMMITTED:
				return !theOther.isRolledback();
			case READ_COMMITTED:
				return theOther.isCommitted();
			case SNAPSHOT_ISOLATION:
				// The comparison is strict. With a begin timestamp of 10, a transaction committed
				// at 9 is visible, while one committed at 10 or later is not.
				return theOther.isCommitted() && theOther.commitTimestamp() < mBeginTimestamp;
			default:
				// Reached for any IsolationLevel constant that has no case above.
				throw new IllegalStateException("Unexpected isolation level " + mIsolationLevel);
		}
	}

	@Override
	public boolean conflicts(final Txn theOther) {
		// Comparing a transaction with itself, or with either side read-only, can never give a
		// write-write conflict.
		if (theOther.beginTimestamp() == mBeginTimestamp || !isWritable() || !theOther.isWritable()) {
			return false;
		}

		if (isRolledback() || theOther.isRolledback()) {
			return false;
		}

		// one of them committed before the other one began: they did not write at the same time
		if (theOther.isCommitted() && theOther.commitTimestamp() < mBeginTimestamp) {
			return false;
		}

		// This mirrors the previous check: there is no conflict if this transaction committed
		// before the other began. If this committed at 5 and the other began at 7, the result is
		// false. If the other began at 4, the write windows overlap and the result is true.
		return !(isCommitted() && mCommitTimestamp < theOther.beginTimestamp());
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof Txn) {
			// Any Txn implementation with the same begin timestamp counts as equal. hashCode uses
			// the same field, so equal instances hash alike.
			return mBeginTimestamp == ((Txn) theObj).beginTimestamp();
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(mBeginTimestamp);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper("Txn")
		                  .add("begin", mBeginTimestamp)
		                  .add("commit", mCommitTimestamp)
		                  .add("isolation", mIsolationLevel)
		                  .add("state", mState)
		                  .add("writable", mWritable)
		                  .toString();
	}
}
