package com.selrobex.drasator.db;

import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.ProcessMonitor;

import java.util.UUID;

/**
 * A transactional connectable which supports transactions.
 */
public interface TransactionalConnectableConnection extends ConnectableConnection {

    /**
     * Drives markActive's assertion and whether a transaction is open on this connection.
     */
    boolean isTransactionActive();

    ProcessMonitor getTransactionMonitor();

    /**
     * Begin a new transaction.
     *
     * @throws DrasatorException
     *          if it is not possible to start a new transaction
     */
    @Deprecated
    default void begin() throws DrasatorException {
        // Deprecated form that always opens a writable transaction under a new random id.
        begin(UUID.randomUUID(), true);
    }

    default void beginRead() throws DrasatorException {
        // Opens a read-only transaction under a new random id.
        begin(UUID.randomUUID(), false);
    }

    /**
     * Begin a new transaction
     *
     * @param theId       the id of the transaction
     * @param theWritable true if the transaction should support writing
     * @throws DrasatorException if it is not possible to start a new transaction
     */
    void begin(UUID theId, boolean theWritable) throws DrasatorException;

    /**
     * Prepare a transaction
     *
     * @throws DrasatorException
     *          if the transaction can not be prepared
     */
    void prepare() throws DrasatorException;

    /**
     * Commit a transaction
     *
     * @throws DrasatorException
     *          if the transaction can not be committed
     */
    CommitResult commit() throws DrasatorException;

    /**
     * Rollback a transaction
     *
     * @throws DrasatorException
     *          if the transaction can not be aborted
     */
    void rollback() throws DrasatorException;

    /**
     * Mark this connection as active on this thread
     */
    default void markActive() {
        // The default only asserts a transaction is open, and only when assertions are enabled;
        // resetActive does nothing by default.
        assert isTransactionActive() : "Should start a transaction before marking the connection as active";
    }

    /**
     * Complete the effects for marking a connection as active on the thread
     */
    default void resetActive() {
    }
}
