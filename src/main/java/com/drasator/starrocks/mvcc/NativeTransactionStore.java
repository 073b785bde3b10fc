package com.drasator.starrocks.mvcc;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.drasator.starrocks.ThreadSafeNativeObject;
import com.drasator.starrocks.metrics.NativeKernelStatistics;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.Optional;

/**
 * Transaction store whose state lives in native memory under nativeAddress; each Java method
 * forwards to a native call, and the begin timestamp serves as the transaction id.
 */
public class NativeTransactionStore extends ThreadSafeNativeObject implements MutableTransactionStore {

    public NativeTransactionStore(final long theNativeTxnStoreHandle) {
        super(theNativeTxnStoreHandle);
    }

    @Override
    protected void disposeInternal() {
        nativeDispose(nativeAddress);
    }

    @Override
    public Txn recordNewTxn(final long theBeginTimestamp, final IsolationLevel theIsolationLevel, final boolean theIsWritable)
            throws IOException {
        // A new transaction has no commit timestamp yet, so -1 is stored and it starts ACTIVE.
        Txn txn = new TxnImpl(theBeginTimestamp, -1L, theIsolationLevel, Txn.State.ACTIVE, theIsWritable);
        recordNewTxn(txn);
        return txn;
    }

    @Override
    public void recordNewTxn(final Txn theNewTxn) throws IOException {
        // Only the begin timestamp, isolation ordinal and writable flag reach the native store;
        // the commit timestamp and state are not passed.
        recordNewTransaction(nativeAddress, theNewTxn.beginTimestamp(), theNewTxn.isolationLevel().nativeOrdinal(),
                            theNewTxn.isWritable());
    }

    @Override
    public void commit(final Txn theTxn, final long theCommitTimestamp) throws IOException {
        // The begin timestamp is passed as the id, so it must match the value given when the
        // transaction was recorded.
        commit(nativeAddress, theTxn.beginTimestamp(), theCommitTimestamp, theTxn.isWritable());
    }

    @Override
    public void rollback(final Txn theTxn) throws IOException {
        rollback(nativeAddress, theTxn.beginTimestamp(), theTxn.isWritable());
    }

    @Override
    public long minimumActiveTxnId() {
        return minimumActiveTx(nativeAddress);
    }

    @Override
    public long[] getActiveTxnIds() {
        // The native call may return null; an empty array is returned instead, so callers never
        // see null.
        long[] txnId =  getActiveTx(nativeAddress);
        if (txnId != null) {
            return txnId;
        }
        return new long[0];
    }

    @Override
    public Txn getTransaction(final long theTransactionId) {
        // An absent id ends in NoSuchElementException, and an IOException is rethrown unchecked
        // because this method declares none.
        try {
            return getInternal(theTransactionId, true);
        } catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    @Override
    public Optional<Txn> getIfPresent(final long theTransactionId) throws IOException {
        // An absent id gives an empty Optional rather than an exception.
        return Optional.ofNullable(getInternal(theTransactionId, false));
    }

    private Txn getInternal(final long theTransactionId, boolean throwIfAbsent) throws IOException, NoSuchElementException {
        // Direct buffer in native byte order, so the native lookup can write the record straight
        // into it.
        final java.nio.ByteBuffer tptr = ByteBuffers.allocateDirect(NativeKernelStatistics.NATIVE_SIZE,
                                                                    ByteOrder.nativeOrder());
        try {
            final boolean isPresent = getTransaction(nativeAddress, theTransactionId, tptr);
            if (!isPresent) {
                if (throwIfAbsent) {
                    throw new NoSuchElementException("Transaction id " + theTransactionId + " is not present in the store");
                }
                return null;
            }
            // Relative reads must follow the native layout: begin timestamp, commit timestamp,
            // then three single bytes for isolation, state and writable.
            final long s = tptr.getLong();
            final long c = tptr.getLong();
            final IsolationLevel isoLevel = IsolationLevel.fromNativeOrdinal(tptr.get());
            final Txn.State state = Txn.State.fromNativeOrdinal(tptr.get());
            final boolean writable = tptr.get() != 0;
            return new TxnImpl(s, c, isoLevel, state, writable);
        } finally {
            // Freed on every path, including absence and exceptions, because the buffer is
            // allocated on each call.
            ByteBuffers.freeDirectByteBuffer(tptr);
        }
    }

    private native void recordNewTransaction(long theStoreAddress, long theBeginTimestamp, int theIsolationLevelOrdinal, boolean theIsWritable) throws IOException;
    private native void rollback(long theStoreAddress, long theId, boolean theIsWritable) throws IOException;
    private native void commit(long theStoreAddress, long theId, long theCommitTimestamp, boolean theIsWritable) throws IOException;


    /**
     * Release all native resources maintained by this object
     *
     * @param theStoreAddress address of the native store
     */
    private static native void nativeDispose(final long theStoreAddress);
    /**
     * Load a {@code TxnImpl} into the given buffer for the given id, returning whether or not this id exists in the store.
     *
     * The buffer is
     *
     *      bytes       type            description
     *      ===========================================================================================================
     *      [0, 7]      uint64_t        starting timestamp of the transaction
     *      [8, 15]     uint64_t        potential commit timestamp of the transaction
     *      [16]        uint8_t         {@code IsolationLevel} of the transaction
     *      [17]        uint8_t         {@code Txn.State} of the transaction
     *      [18]        uint8_t         non-zero if the transaction is writable, 0 if read-only
     *
     *
     * @param theStoreAddress address of the native store
     * @param theId id of the transaction
     * @param thePtr direct buffer receiving the transaction data
     * @return whether the transaction exists in the store
     * @throws IOException if the native lookup fails
     */
    private native boolean getTransaction(long theStoreAddress, long theId, java.nio.ByteBuffer thePtr) throws IOException;

    private native long minimumActiveTx(long theStoreAddress);
    private native long[] getActiveTx(long theStoreAddress);
}
