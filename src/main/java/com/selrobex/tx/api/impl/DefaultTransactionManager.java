/*
 * Creates and tracks DefaultTransaction instances by UUID in a concurrent cache, all sharing one
 * TxLog and built with a TransactionStatusFactory. Each transaction gets this manager's
 * closeTransaction as its close callback, so a finished transaction evicts itself. When a timeout
 * is set, a single daemon thread closes any transaction still cached after that delay. close()
 * closes each pending transaction, empties the cache, closes the log and stops the scheduler,
 * after which both getTransaction overloads refuse to run.
 */
package com.selrobex.tx.api.impl;

import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionManager;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.UnknownTransactionException;
import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.cache.Cache;
import shadow.com.google.common.google.common.cache.CacheBuilder;
import shadow.com.google.common.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * <p>A basic implementation of the TransactionManager interface.</p>
 *
 */
public final class DefaultTransactionManager implements TransactionManager {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultTransactionManager.class);

    /**
     * No size or expiry limit is set, so entries leave only through explicit invalidation.
     */
    private final Cache<UUID, DefaultTransaction> mTxCache = CacheBuilder.newBuilder()
                                                                         .concurrencyLevel(Runtime.getRuntime().availableProcessors())
                                                                         .build();

    /**
     * The transaction log where transactions are recorded
     */
    private final TxLog mTxLog;

    private final TransactionStatusFactory mStatusFactory;

    /**
     * Set once by close, which makes repeated close calls return early.
     */
    private boolean mClosed = false;

    /**
     * A single daemon thread runs every timeout task, so pending timeouts do not keep the JVM
     * running.
     */
    private final ScheduledExecutorService mTimeoutScheduler =
            new ScheduledThreadPoolExecutor(1, new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("TxTimeouts-%d")
                    .build());

    /**
     * Empty means no timeout; it is read when a transaction is created, so changing it does not
     * affect existing transactions.
     */
    private Optional<Pair<Long, TimeUnit>> mTimeout = Optional.empty();

    public DefaultTransactionManager(final TxLog theLog) {
        this(theLog, DefaultTransactionStatus.FACTORY);
    }

    public DefaultTransactionManager(final TxLog theLog, final TransactionStatusFactory theStatusFactory) {
        mTxLog = theLog;
        mStatusFactory = theStatusFactory;
    }

    @Override
    public void setTransactionTimeout(final long theTimeout, final TimeUnit theTimeUnit) {
        Preconditions.checkArgument(theTimeout >= 0, "Negative timeout values are not legal");
        Preconditions.checkNotNull(theTimeUnit, "TimeUnit cannot be null");

        // Zero disables timeouts; for example, 30 SECONDS makes each later transaction close 30
        // seconds after creation.
        if (theTimeout == 0) {
            mTimeout = Optional.empty();
            return;
        }

        mTimeout = Optional.of(Pair.create(theTimeout, theTimeUnit));
    }

    @Override
    public void close() {
        if (mClosed) {
            return;
        }

        mClosed = true;

        // Active transactions are rolled back; failures are logged so the remaining transactions
        // are still closed.
        for (final DefaultTransaction aTx : mTxCache.asMap().values()) {
            try {
                aTx.close();
            }
            catch (IllegalTransactionStateException e) {
                LOGGER.error("There was an unexpected state exception that occurred during transaction rollback", e);
            }
            catch (FatalException e) {
                LOGGER.warn("There was an error rolling back a pending transaction when the manager is closed.  This transaction may require recovery on start-up", e);
            }
        }

        mTxCache.invalidateAll();
        mTxCache.cleanUp();

        try {
            mTxLog.close();
        }
        catch (final IOException e) {
            LOGGER.error("There was an error while closing the transaction log", e);
        }

        // shutdownNow discards any pending timeout tasks.
        mTimeoutScheduler.shutdownNow();
    }

    @Override
    public DefaultTransaction getTransaction(final CancelCheck theCheck) {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        // Transactions from this method are always writable.
        return create(UUID.randomUUID(), true, theCheck);
    }

    @Override
    public DefaultTransaction create(final UUID theUUID, final boolean writeable, final CancelCheck theCheck) {
        // Unlike getTransaction, create does not check whether the manager is closed; any timeout
        // counts from creation, not from begin.
        final DefaultTransaction aTx = new DefaultTransaction(this::closeTransaction, mTxLog, mStatusFactory.create(theUUID), writeable, theCheck);

        mTxCache.put(aTx.getId(), aTx);

        if (mTimeout.isPresent()) {
            final Pair<Long, TimeUnit> aTimeUnitPair = mTimeout.get();
            // The task holds only the id, so a transaction already closed and evicted by then is
            // simply not found.
            mTimeoutScheduler.schedule(new TimeoutTx(aTx.getId()), aTimeUnitPair.first, aTimeUnitPair.second);
        }

        return aTx;
    }

    @Override
    public DefaultTransaction getTransaction(final UUID theId) throws UnknownTransactionException {
        Preconditions.checkState(!mClosed, "Cannot use a closed transaction manager");

        final DefaultTransaction aTx = mTxCache.getIfPresent(theId);

        if (aTx == null) {
            throw new UnknownTransactionException(theId + " is an unknown tx id");
        }

        return aTx;
    }

    /**
     * Close callback handed to each transaction; drops its cache entry.
     */
    protected void closeTransaction(final Transaction theDefaultTransaction) {
        mTxCache.invalidate(theDefaultTransaction.getId());
        mTxCache.cleanUp();
    }

    private final class TimeoutTx implements Runnable {
        private final UUID mId;

        private TimeoutTx(final UUID theId) {
            mId = theId;
        }

        @Override
        public void run() {
            // Closing rolls back an Active transaction and closes an Inactive one; other states,
            // such as Prepared, are left unresolved but are still evicted below.
            final DefaultTransaction aTx = mTxCache.getIfPresent(mId);

            try {
                if (aTx != null) {
                    aTx.close();
                }
            }
            catch (FatalException e) {
                LOGGER.error("Failed to close a transaction that timed out", e);
            }
            catch (IllegalTransactionStateException e) {
                LOGGER.error("Unexpected state error trying to rollback a transaction which has timed out", e);
            }
            finally {
                mTxCache.invalidate(mId);
                mTxCache.cleanUp();
            }
        }
    }
}
