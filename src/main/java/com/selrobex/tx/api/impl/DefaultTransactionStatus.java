/*
 * In-memory TransactionStatus. The external id is fixed at creation, and the internal id is drawn
 * once from TxIdGenerator when the object is built; only the state changes afterwards.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.tx.api.TransactionStatus;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.TxIdGenerator;
import com.selrobex.tx.api.TxState;

import java.util.UUID;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * The status of a transaction held in memory. The internal id is drawn from {@link TxIdGenerator}.
 */
public final class DefaultTransactionStatus implements TransactionStatus {

	/**
	 * This constructor reference is the only way to create instances. A null id fails fast in the
	 * constructor.
	 */
	public static final TransactionStatusFactory FACTORY = DefaultTransactionStatus::new;

	private final UUID mId;

	private final long mTxId = TxIdGenerator.nextId();

	/**
	 * Volatile, so a state set by one thread is seen by readers on other threads. It starts as
	 * Inactive, as the factory contract requires.
	 */
	private volatile TxState mState = TxState.Inactive;

	private DefaultTransactionStatus(final UUID theId) {
		mId = Preconditions.checkNotNull(theId, "Transaction id cannot be null");
	}

	@Override
	public UUID getId() {
		return mId;
	}

	@Override
	public long getTxId() {
		return mTxId;
	}

	@Override
	public TxState getState() {
		return mState;
	}

	@Override
	public void setState(final TxState theState) {
		mState = Preconditions.checkNotNull(theState);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper("TransactionStatus").add("id", mId).add("txId", mTxId).add("state", mState).toString();
	}
}
