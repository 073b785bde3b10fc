/*
 * Extends the read-only store with the writes that move a transaction through its life. A
 * transaction is recorded as active when it begins, and its commit or rollback is recorded later.
 * To record a new transaction, a caller passes either its begin timestamp and settings, so the
 * store builds the Txn, or a Txn it already has.
 */
package com.selrobex.mvcc.api;

import java.io.IOException;

/**
 * A {@link TransactionStore} that records the beginning and the outcome of transactions.
 */
public interface MutableTransactionStore extends TransactionStore {

	/**
	 * Record a new active transaction
	 *
	 * @param theBeginTimestamp the begin timestamp
	 * @param theIsolationLevel the isolation level
	 * @param theIsWritable whether the transaction may write
	 * @return the transaction
	 * @throws IOException if the store cannot be written
	 */
	Txn recordNewTxn(long theBeginTimestamp, IsolationLevel theIsolationLevel, boolean theIsWritable) throws IOException;

	/**
	 * Record a new active transaction, or record again an active transaction that became writable
	 *
	 * @param theBeginTimestamp the begin timestamp
	 * @param theIsWritable whether the transaction may write
	 * @return the transaction
	 * @throws IOException if the store cannot be written
	 */
	default Txn recordNewTxn(long theBeginTimestamp, boolean theIsWritable) throws IOException {
		// Always uses SNAPSHOT_ISOLATION; a caller that needs another level uses the
		// three-argument form.
		return recordNewTxn(theBeginTimestamp, IsolationLevel.SNAPSHOT_ISOLATION, theIsWritable);
	}

	/**
	 * Record a new active transaction
	 *
	 * @param theNewTxn the transaction
	 * @throws IOException if the store cannot be written
	 */
	void recordNewTxn(Txn theNewTxn) throws IOException;

	/**
	 * Record the commit of a transaction
	 *
	 * @param theTxn the transaction
	 * @param theCommitTimestamp the commit timestamp, -1 for a read-only transaction
	 * @throws IOException if the store cannot be written
	 */
	void commit(Txn theTxn, long theCommitTimestamp) throws IOException;

	/**
	 * Record the rollback of a transaction
	 *
	 * @param theTxn the transaction
	 * @throws IOException if the store cannot be written
	 */
	void rollback(Txn theTxn) throws IOException;
}
