package com.selrobex.mvcc.api;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Where the states of transactions are kept, by begin timestamp.
 */
public interface TransactionStore {

	/**
	 * Return the transaction with the given id
	 *
	 * @param theTransactionId the begin timestamp of the transaction
	 * @return the transaction
	 * @throws NoSuchElementException if the store does not know the transaction
	 * @throws IOException if the store cannot be read
	 */
	Txn getTransaction(long theTransactionId) throws IOException;

	/**
	 * Return the transaction with the given id if the store knows it
	 *
	 * @param theTransactionId the begin timestamp of the transaction
	 * @return the transaction, or empty
	 * @throws IOException if the store cannot be read
	 */
	Optional<Txn> getIfPresent(long theTransactionId) throws IOException;

	/**
	 * @return the smallest begin timestamp of the active transactions
	 */
	long minimumActiveTxnId();

	/**
	 * @return the begin timestamps of the active transactions
	 */
	long[] getActiveTxnIds();
}
