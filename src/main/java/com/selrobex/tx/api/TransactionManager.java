package com.selrobex.tx.api;

import com.selrobex.common.cancellation.CancelCheck;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Defines the basic functionality for a transaction manager.
 *
 * @see Transaction
 * @see ResourceTransaction
 */
public interface TransactionManager extends AutoCloseable {

    /**
     * Create and initialize a new global transaction.  The transaction id must not be currently active.
     *
     * @param theId the transaction id
     * @param theAutoCommit true if the transaction should automatically commit on close
     * @param theHook a cancellation hook to associate with the transaction
     * @return the new transaction
     */
    Transaction create(UUID theId, boolean theAutoCommit, CancelCheck theHook);

    /**
     * Create and initialize a new transaction.
     * @param theHook a cancellation hook to associate with the transaction
     * @return the new transaction
     * */
    Transaction getTransaction(CancelCheck theHook);

    /**
     * Retrieve the transaction that is associated with the specified transaction id.
     *
     * @param theTxnId a transaction id
     * @return the transaction for the id
     * @throws UnknownTransactionException if no such transaction exists
     */
    Transaction getTransaction(UUID theTxnId) throws UnknownTransactionException;

    /**
     * Close the transaction manager.
     *
     * @throws Exception if there is an error while closing the transaction manager
     */
    @Override
    void close() throws Exception;

    /**
     * Configure the transaction manager to use the specified timeout for new transactions
     *
     * @param theTime the timeout period
     * @param theUnit the units of the timeout
     */
    void setTransactionTimeout(long theTime, TimeUnit theUnit);
}
