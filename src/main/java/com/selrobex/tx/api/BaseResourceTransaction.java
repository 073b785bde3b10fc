package com.selrobex.tx.api;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.TxLogRecord;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public abstract class BaseResourceTransaction implements ResourceTransaction {

    /**
     * True if {@link #prepare(TxLog, CancelCheck)} has been called
     */
    private boolean mPrepared = false;

    /**
     * Stored response from prepare so it is idempotent.
     */
    private PrepareResult mPrepareResponse = PrepareResult.failure();

    /**
     * True if the transaction is no longer active
     */
    private boolean mDone = false;

    /**
     * The transaction ID
     */
    private final long mTxId = TxIdGenerator.nextId();

    /**
     * All of the data for the transaction
     */
    private final List<TransactionData> mChanges = Lists.newArrayList();

    /**
     * The ID of this transaction resource
     */
    private final byte[] mId;

    /**
     * Does the descendant class require that it is prepared before it rolls back
     */
    private final boolean mPrepareBeforeRollback = false;

    /**
     * Is the transaction a meta data transaction?
     */
    protected final boolean mIsMeta;

    /**
     * The {@link CancelCheck} for the operation
     */
    protected final AtomicReference<CancelCheck> mCancelCheck = new AtomicReference<CancelCheck>();

    /**
     * Create a new base resource transaction with the specified ID
     * 
     * @param theId
     *            the resource ID
     */
    protected BaseResourceTransaction(byte[] theId) {
        mId = theId;
        // This is an identity comparison, so only the META_TRANSACTION array instance itself marks
        // a meta transaction, not another array with equal bytes. Meta transactions write no log
        // records.
        mIsMeta = mId == META_TRANSACTION;
    }

    /**
     * Prepare the transaction. This method is idempotent so that multiple calls
     * to it will succeed.
     * 
     * @return the result of the prepare
     * @throws ResourceTransactionException
     *             if an error occurs during preparation
     */
    protected PrepareResult prepare() throws ResourceTransactionException {
        return prepare(CancelCheck.DUMMY);
    }

    /**
     * Prepare the transaction. This method is idempotent so that multiple calls
     * to it will succeed.
     * 
     * @param theCheck
     *            the cancel check to use
     * @return the result of the prepare
     * @throws ResourceTransactionException
     *             if an error occurs during preparation
     */
    protected PrepareResult prepare(final CancelCheck theCheck) throws ResourceTransactionException {
        return prepare();
    }

    /**
     * Commit the transaction. This method is idempotent so that multiple calls
     * to it will succeed.
     * 
     * @throws ResourceTransactionException
     *             if there is an error during commit
     */
    protected abstract void commit() throws ResourceTransactionException;

    /**
     * Roll back the transaction. This method is idempotent so that multiple
     * calls to it will succeed.
     * 
     * @throws ResourceTransactionException
     *             if there is an error during the rollback
     */
    protected abstract void rollback() throws ResourceTransactionException;

    /**
     * Add transaction data to the list of ordered transaction data.
     * 
     * @param theTransactionData
     *            the transaction data to append, must not be {@code null}
     */
    protected final void append(TransactionData theTransactionData) {
        // Data can only be added before prepare, so the change list is fixed once preparation
        // starts.
        Preconditions.checkState(!mPrepared, "Cannot append data, tx already prepared");
        mChanges.add(theTransactionData);
    }

    /**
     * Return the list of the changes that are a part of this transaction.
     *
     * @return list of the transacation data entries
     */
    protected final List<TransactionData> getChanges() {
        return mChanges;
    }

    @Override
    public void close() {
        // Closes every appended TransactionData. The list itself is not cleared.
        AutoCloser.close(mChanges);
    }

    @Override
    public final byte[] getResourceId() {
        return mId;
    }

    @Override
    public final long getId() {
        return mTxId;
    }

    @Override
    public final PrepareResult prepare(TxLog theLog, CancelCheck theCheck) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot prepare, tx already complete");
        }

        // mPrepared is set before the subclass prepare runs. If that prepare throws, later calls
        // skip preparing and return the stored default failure.
        if (!mPrepared) {
            mPrepared = true;
            if (!mIsMeta) {
                // The data-complete record is written before preparing. The prepared record is
                // written only after a successful prepare.
                theLog.append(TxLogRecord.dataComplete(getId()));
            }

            // The cancel check reaches the subclass only through mCancelCheck, because the
            // no-argument prepare() is called.
            mCancelCheck.set(theCheck);

            mPrepareResponse = prepare();

            if (!mIsMeta && mPrepareResponse.isSuccess()) {
                theLog.append(TxLogRecord.prepared(getId()));
            }
        }

        return mPrepareResponse;
    }

    @Override
    public final void commit(TxLog theLog) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot commit, tx already complete");
        }
        else if (!mPrepared) {
            throw new ResourceTransactionException("Cannot commit, not prepared");
        }

        // If commit() throws, mDone stays false and no commit record is written, so the
        // transaction can still be rolled back.
        commit();

        try {
            if (!mIsMeta) {
                theLog.append(TxLogRecord.commit(getId()));
            }
        }
        finally {
            // The transaction is marked done even if writing the commit record fails.
            mDone = true;
        }
    }

    @Override
    public final void rollback(TxLog theLog) throws ResourceTransactionException, IOException {
        if (mDone) {
            throw new ResourceTransactionException("Cannot rollback, tx already complete");
        }
        else if (!mIsMeta && !mPrepared && mPrepareBeforeRollback) {
            // calls prepare() for ensuring that the transaction is valid
            prepare();
        }

        try {
            rollback();

            if (!mIsMeta) {
                theLog.append(TxLogRecord.rollback(getId()));
            }
        }
        finally {
            // Unlike commit, the transaction is marked done even when rollback() itself throws.
            mDone = true;
        }
    }

    /**
     * Returns {@code true} if the transaction is currently done. That is, if it has either successfully committed or rolled back.
     *
     * @return {@code true} if the transaction is done
     */
    final public boolean isDone() {
        return mDone;
    }
}
