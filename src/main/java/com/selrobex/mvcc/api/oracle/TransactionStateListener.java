package com.selrobex.mvcc.api.oracle;

import com.selrobex.mvcc.api.Txn;

import java.io.IOException;

/**
 * Told when its transaction commits, rolls back or becomes writable.
 */
public interface TransactionStateListener {

	/**
	 * @return the transaction this listener listens to
	 */
	Txn getAssociatedTransaction();

	/**
	 * The transaction committed
	 *
	 * @throws IOException if the listener fails
	 */
	void onCommit() throws IOException;

	/**
	 * The transaction rolled back
	 *
	 * @throws IOException if the listener fails
	 */
	default void onRollback() throws IOException {
	}

	/**
	 * The transaction became writable
	 *
	 * @throws IOException if the listener fails
	 */
	default void onUpgradeToWritable() throws IOException {
	}
}
