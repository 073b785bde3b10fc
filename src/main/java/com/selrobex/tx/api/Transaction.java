package com.selrobex.tx.api;

import com.selrobex.common.cancellation.CancelCheck;

import java.util.Collection;
import java.util.UUID;

/**
 * The Transaction interface.
 * <p>
 * A transaction represents a distributed transaction against a cluster of resources.
 * It includes a list of {@link com.selrobex.tx.api.ResourceTransaction} in the process of completing this transaction.
 * A transaction may be rolled back, committed, or prepared.
 */
public interface Transaction {

    /**
     * Return the external identifier for the transaction.
     *
     * @return the transaction Id
     */
    UUID getId();

    /**
     * Return the transaction's internal identifier.
     *
     * @return the transaction's Id
     */
    long getTxId();

    /**
     * Return the state of the transaction.
     *
     * @return transaction state
     */
    TxState getState();

    /**
     * Can the transaction have writes added to it?
     *
     * @return {@code true} if the transaction can have writes added
     */
    boolean isWritable();

    /**
     * Add the specified data to the transaction.
     *
     * @param theData the transaction data to include in the transaction
     * @param theResourceId the id of the resource which contains this data
     */
    void appendToTransactionLog(TransactionData theData, long theResourceId);

    /**
     * Wrap the specified resource in a transaction and add it to this one.  Any operations
     * against the transaction once joined are included as a part of the resulting resource transaction.
     *
     * @param theResource the resource to wrap
     * @throws IllegalTransactionStateException if the transaction is not active
     * @throws FatalException if the start fails
     * @throws HeuristicRollbackException if the prepare phase fails
     */
    void join(ResourceTransaction theResource) throws IllegalTransactionStateException, FatalException, HeuristicRollbackException;

    /**
     * Start the transaction.  Any resource transactions will be started.
     *
     * @throws IllegalTransactionStateException if the transaction is not NEW
     * @throws FatalException if there was an error while starting the transaction
     */
    void begin() throws IllegalTransactionStateException, FatalException;

    /**
     * Prepare the transaction.  Any resource transactions will be prepared.
     *
     * @throws IllegalTransactionStateException if the transaction is not STARTED
     * @throws HeuristicRollbackException if the prepare phase fails
     * @throws FatalException if the prepare fails
     */
    void prepare() throws IllegalTransactionStateException, HeuristicRollbackException, FatalException;

    /**
     * Commit the transaction.  Transaction will be committed if it is PREPARED.  If it is STARTED, the
     * transaction will be prepared then committed.
     * <p>
     * If the transaction is not {@linkplain com.selrobex.tx.api.TxState#isResolved() resolved} after the commit,
     * a {@link com.selrobex.tx.api.HeuristicMixedException} will be thrown.
     * If the prepare phase of committing fails, a {@link com.selrobex.tx.api.HeuristicRollbackException} will be thrown.
     *
     * @throws IllegalTransactionStateException if the transaction is not PREPARED or STARTED
     * @throws HeuristicRollbackException if the prepare phase fails
     * @throws HeuristicMixedException  if the commit phase results in a non-resolved state
     * @throws FatalException if the commit fails
     */
    void commit() throws IllegalTransactionStateException, HeuristicRollbackException, HeuristicMixedException, FatalException;

    /**
     * Rollback the transaction.  This may change the status of the transaction to ACTIVE_TO_ROLLBACK if it was
     * in an active state.
     *
     * @throws IllegalTransactionStateException if the transaction is not STARTED or ACTIVE_TO_ROLLBACK
     * @throws FatalException if the rollback fails
     */
    void rollback() throws IllegalTransactionStateException, FatalException;

    /**
     * Return the {@link ResourceTransaction resource transactions} that are currently in this transaction.
     *
     * @return the resource transactions
     */
    Collection<ResourceTransaction> getChildTransactions();

    /**
     * Return the cancellation hook for the transaction.
     *
     * @return the hook which can be used to cancel the transaction
     */
    CancelCheck getCancelCheck();
}
