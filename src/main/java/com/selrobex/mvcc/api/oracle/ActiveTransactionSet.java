package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;
import java.util.Collection;

/**
 * The transactions currently active, and the listeners waiting for their outcome.
 */
public interface ActiveTransactionSet {

	/**
	 * @return the active transactions
	 */
	Collection<Txn> getActiveTxn();

	/**
	 * @param theTxn a transaction
	 * @return whether the transaction is still active
	 */
	boolean isActive(Txn theTxn);

	/**
	 * Register a listener for the outcome of its transaction. A transaction that already finished notifies the
	 * listener at once.
	 *
	 * @param theListener the listener
	 * @param theSync {@code true} to notify on the thread that commits or rolls back, {@code false} to notify in the
	 *            background
	 * @throws IOException if the state of the transaction cannot be read
	 */
	void registerStateListener(TransactionStateListener theListener, boolean theSync) throws IOException;

	/**
	 * Remove a registered listener
	 *
	 * @param theListener the listener
	 */
	void unregisterStateListener(TransactionStateListener theListener);
}
