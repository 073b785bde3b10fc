/*
 * Combines the life of a transaction with the queries about it. Callers begin a transaction, may
 * upgrade it to writable, then commit or roll it back. The same object tells which transactions
 * are active, looks them up by begin timestamp and notifies state listeners. The TransactionStore
 * queries are served by defaults: minimumActiveTxnId delegates to minimumActiveTransaction, and
 * getActiveTxnIds is built from getActiveTxn.
 */
package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;

import java.io.IOException;
import java.util.Optional;

/**
 * <p>Begins, commits and rolls back {@link Txn transactions}, giving them their timestamps, and knows which are
 * active. It is also the store of the transactions it knows.</p>
 */
public interface TransactionOracle extends ActiveTransactionSet, TransactionStore {

	/**
	 * The transaction before every other one
	 */
	Txn MIN_TXN = new TxnImpl(0L, -1L, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.COMMITTED, false);

	/**
	 * Begin a transaction
	 *
	 * @param writable whether the transaction may write
	 * @param isolationLevel the isolation level
	 * @return the new active transaction
	 * @throws IOException if the transaction cannot be recorded
	 */
	Txn beginTransaction(boolean writable, IsolationLevel isolationLevel) throws IOException;

	/**
	 * Begin a transaction with snapshot isolation
	 *
	 * @param writable whether the transaction may write
	 * @return the new active transaction
	 * @throws IOException if the transaction cannot be recorded
	 */
	default Txn beginTransaction(boolean writable) throws IOException {
		// Uses snapshot isolation as the default level, the same as the two-argument recordNewTxn
		// of MutableTransactionStore.
		return beginTransaction(writable, IsolationLevel.SNAPSHOT_ISOLATION);
	}

	/**
	 * Make an active read-only transaction writable
	 *
	 * @param theTxn the transaction
	 * @return the writable transaction
	 * @throws IOException if the change cannot be recorded
	 */
	Txn upgradeToWritable(Txn theTxn) throws IOException;

	/**
	 * Commit a transaction
	 *
	 * @param theTxn the transaction
	 * @return the commit timestamp, -1 for a read-only transaction
	 * @throws IOException if the commit cannot be recorded
	 */
	long commit(Txn theTxn) throws IOException;

	/**
	 * Roll back a transaction
	 *
	 * @param theTxn the transaction
	 * @throws IOException if the rollback cannot be recorded
	 */
	void rollback(Txn theTxn) throws IOException;

	/**
	 * @return the smallest begin timestamp of the active transactions, or that of {@link #MIN_TXN} if none is active
	 */
	long minimumActiveTransaction();

	@Override
	default long minimumActiveTxnId() {
		// Returns the same value as minimumActiveTransaction, so with nothing active it is the
		// begin timestamp of MIN_TXN, not an error.
		return minimumActiveTransaction();
	}

	@Override
	default long[] getActiveTxnIds() {
		// Copies the begin timestamps in the collection's iteration order; with no active
		// transaction the result is an empty array, and each call makes a new array.
		return getActiveTxn().stream().mapToLong(Txn::beginTimestamp).toArray();
	}

	/**
	 * Return the transaction with the given id, active or finished
	 *
	 * @param txnId the begin timestamp
	 * @return the transaction
	 * @throws IOException if the transaction store cannot be read
	 */
	@Override
	Txn getTransaction(long txnId) throws IOException;

	/**
	 * Return the transaction with the given id if it is known
	 *
	 * @param txnId the begin timestamp
	 * @return the transaction or empty
	 * @throws IOException if the transaction store cannot be read
	 */
	@Override
	Optional<Txn> getIfPresent(long txnId) throws IOException;

	/**
	 * @return where the active transactions were begun, when tracing is enabled
	 */
	String showActive();

	/**
	 * Stop notifying listeners and release the oracle's threads
	 */
	void dispose();
}
