package com.selrobex.tx.api;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;

/**
 * The part of a {@link Transaction} that one resource carries out. The transaction prepares, commits or rolls back
 * each of its resource transactions, and each records its steps in the transaction log.
 */
public interface ResourceTransaction extends AutoCloseable {

	/**
	 * The resource id of transactions that only take part in the outcome and write nothing to the log. It is
	 * compared by identity.
	 */
	byte[] META_TRANSACTION = new byte[] { 0 };

	/**
	 * @return the id of the resource, unique per resource
	 */
	byte[] getResourceId();

	/**
	 * @return the internal id of this resource transaction
	 */
	long getId();

	/**
	 * Prepare (vote on) the transaction.
	 *
	 * @param theLog the log to record the step in
	 * @param theCheck the cancellation of the transaction
	 * @return whether the resource can commit
	 * @throws ResourceTransactionException if the resource fails
	 * @throws IOException if the log cannot be written
	 */
	PrepareResult prepare(TxLog theLog, CancelCheck theCheck) throws ResourceTransactionException, IOException;

	/**
	 * Commit the prepared transaction.
	 *
	 * @param theLog the log to record the step in
	 * @throws ResourceTransactionException if the resource fails
	 * @throws IOException if the log cannot be written
	 */
	void commit(TxLog theLog) throws ResourceTransactionException, IOException;

	/**
	 * Roll back the transaction.
	 *
	 * @param theLog the log to record the step in
	 * @throws ResourceTransactionException if the resource fails
	 * @throws IOException if the log cannot be written
	 */
	void rollback(TxLog theLog) throws ResourceTransactionException, IOException;

	/**
	 * Release the resources of this transaction
	 */
	@Override
	void close();
}
