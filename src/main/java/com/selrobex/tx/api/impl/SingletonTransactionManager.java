/*
 * Keeps at most one current transaction for the whole manager in a single field, whatever thread
 * calls it. create and getTransaction fill that field, and the callback given to each transaction
 * clears it. close closes the current transaction and then the log; timeouts are not supported.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static shadow.com.google.common.google.common.base.Preconditions.checkState;

public final class SingletonTransactionManager implements TransactionManager {

	private DefaultTransaction mCurrentTransaction;

	private final TxLog mTxLog;

	private boolean mClosed = false;
	
	private final TransactionStatusFactory mTransactionStatusFactory;
	
	public SingletonTransactionManager(TxLog theTxLog) {
		this(theTxLog, DefaultTransactionStatus.FACTORY);
	}
	
	public SingletonTransactionManager(TxLog theTxLog, TransactionStatusFactory theFactory) {
		mTxLog = theTxLog;
		mTransactionStatusFactory = theFactory;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction create(UUID theId, boolean writeable, CancelCheck theCheck) {
		checkState(!mClosed, "Cannot use a closed transaction manager");
		// create refuses when a transaction exists, whereas getTransaction returns the existing
		// one.
		checkState(mCurrentTransaction == null, "There is already an active transaction");

		mCurrentTransaction = new DefaultTransaction(this::closeTransaction, mTxLog, mTransactionStatusFactory.create(theId), writeable, theCheck);

		return mCurrentTransaction;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction getTransaction(CancelCheck theCheck) {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		if (mCurrentTransaction == null) {
			// Implicit transactions use the factory's no-argument create and are always writeable.
			mCurrentTransaction = new DefaultTransaction(this::closeTransaction, mTxLog, mTransactionStatusFactory.create(), true, theCheck);
		}

		return mCurrentTransaction;
	}

	/**
	 * Close the current transaction
	 *
	 * @param theTransaction the expected transaction
	 */
	private void closeTransaction(Transaction theTransaction) {
		// Clears whatever is current without comparing it to theTransaction.
		mCurrentTransaction = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Transaction getTransaction(UUID theId) throws UnknownTransactionException {
		checkState(!mClosed, "Cannot use a closed transaction manager");

		if (mCurrentTransaction == null) {
			throw new UnknownTransactionException("There is no current transaction");
		}
		else if (!mCurrentTransaction.getId().equals(theId)) {
			throw new UnknownTransactionException(theId + " is an unknown transaction");
		}

		return mCurrentTransaction;
	}

	@Override
	public void close() throws Exception {
		if (mClosed) {
			return;
		}
		mClosed = true;
		if (mCurrentTransaction != null) {
			// Unlike PerThreadTransactionManager.close, exceptions here reach the caller; if
			// closing the transaction throws, the log is not closed, yet mClosed is already true.
			mCurrentTransaction.close();
		}
		mTxLog.close();
	}

	@Override
	public void setTransactionTimeout(long theTimeout, TimeUnit theTimeUnit) {
		checkState(!mClosed, "Cannot use a closed transaction manager");
		// Always throws; a closed manager reports IllegalStateException instead.
		throw new UnsupportedOperationException();
	}
}
