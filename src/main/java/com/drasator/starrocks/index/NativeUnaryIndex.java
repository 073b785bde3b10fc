/*
 * Wraps a native unary index, whose handle is kept by the superclass as nativeAddress, so Java
 * callers can count, test membership, open range readers, build SST writers and get the size as of
 * a transaction. Each query passes the handle and the transaction's begin timestamp to a private
 * native method, so results follow that transaction's snapshot. UnaryCount keys are split into
 * their x and context longs before they cross into native code. The sort order given at
 * construction goes to every reader, and the database reference is used only when building SST
 * writers.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.UnaryCount;

import java.io.IOException;

/**
 * Base class for the <em>Unary</em> Core Indexes.
 *
 */
public class NativeUnaryIndex extends NativeAggregateIndex implements NativeCountIndex<UnaryCount> {

    /**
     * Passed unchanged to each DirectUnaryReader and returned by order(); no native call in this
     * class receives it.
     */
    private final UnaryOrder mSortOrder;

    /**
     * Forwarded to each NativeSstUnaryIndexWriter; no query method uses it.
     */
    private final NativeDatabase mNativeDatabase;

    /**
     * NativeUnaryIndex constructor requires a native address, the expected sort order, and a
     * NativeDatabase
     * @param theNativeAddress
     * @param theSortOrder
     * @param theNativeDatabase
     */
    NativeUnaryIndex (final long theNativeAddress, final UnaryOrder theSortOrder, final NativeDatabase theNativeDatabase) {
        // The superclass keeps the handle, and every native call below reads it as nativeAddress.
        super(theNativeAddress);
        mSortOrder = theSortOrder;
        mNativeDatabase = theNativeDatabase;
    }

    /**
     @inheritDocs
     */
    @Override
    public long count(final UnaryCount theUnaryCount, final Txn theTxn, final CancelCheck theCheck) {
        // Cancellation is checked once, before the native call; no check is passed into native
        // code, so a count that has started runs to its end.
        theCheck.check();
        // Only the key's x and context go native; the count value held in theUnaryCount is not
        // passed.
        return count(nativeAddress, theTxn.beginTimestamp(), theUnaryCount.getX(), theUnaryCount.getContext());
    }

    /**
     @inheritDocs
     */
    @Override
    public boolean contains(final UnaryCount theUnaryCount, final Txn txn, final CancelCheck theCheck) {
        // Same single cancellation check as count, made before native code runs.
        theCheck.check();
        return contains(nativeAddress, txn.beginTimestamp(), theUnaryCount.getX(), theUnaryCount.getContext());
    }

    /**
     @inheritDocs
     */
    @Override
    public NativeReader<UnaryCount> newReader(final UnaryCount start,
                                               final UnaryCount end,
                                               final Txn theTxn,
                                               final NativeReaderOptions nro,
                                               final CancelCheck check) throws IOException {
        final long readerHandle;
        // Null bounds choose one of four native constructors: both null gives a full scan, only
        // start null gives a head reader up to end, only end null gives a tail reader from start.
        if (start == null) {
            if (end == null ) {
                // full index iterator
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            } else {
                // head iterator
                readerHandle = newHeadReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), end.getX(), end.getContext());
            }
        } else if (end == null) {
            // Tail iterator
            readerHandle = newTailReader(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getContext());
        } else {
            // Both bounds are given, so both keys are split into x and context, start first.
            readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(), start.getX(), start.getContext(), end.getX(), end.getContext());
        }
        // The reader gets the native handle, the sort order, the start key (null for full and head
        // scans), the options and the cancel check; newReader itself does not call the check.
        return new DirectUnaryReader(readerHandle, mSortOrder, start, nro, check);
    }

    /**
     @inheritDocs
     */
    @Override
    public NativeSstUnaryIndexWriter newSstIndexWriter(final Txn theTxn,
                                                        final String sstLocation,
                                                        final long theSstChunkSize) throws IOException {
        // Each call builds a new writer bound to this index's handle, the transaction and the
        // database.
        return new NativeSstUnaryIndexWriter(sstLocation, nativeAddress, theTxn, mNativeDatabase, theSstChunkSize);
    }

    /**
     * @inheritDocs
     */
    @Override
    public long size(final Txn theTxn) throws IOException {
        // Size as of the transaction's snapshot; the native call may throw IOException.
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    /**
     * Return the sort order of this Unary index
     * @return the UnaryOrder native implementation for this index.
     */
    public UnaryOrder order() {
        return mSortOrder;
    }


    /**
     * Nothing is released at this level.
     */
    @Override
    protected void disposeInternal() {
    }

    private native boolean contains(final long indexHandle,
                                    final long timestamp,
                                    final long x,
                                    final long contextId);

    private native long count(final long indexHandle,
                              final long timestamp,
                              final long x,
                              final long contextId);

    /**
     * Full-range overload; the returned long is the reader handle that newReader wraps.
     */
    private native long newReaderInternal(final long indexHandle,
                                          final long txTimestamp,
                                          final long iteratorOptsHandle) throws IOException;

    private native long newHeadReader(final long indexHandle,
                                      final long txTimestamp,
                                      final long iteratorOptsHandle,
                                      final long end_x,
                                      final long end_c) throws IOException;

    private native long newTailReader(final long indexHandle,
                                      final long txTimestamp,
                                      final long iteratorOptsHandle,
                                      final long start_x,
                                      final long start_c) throws IOException;

    /**
     * Bounded overload, told apart from the full-range one only by its extra key arguments.
     */
    private native long newReaderInternal(final long indexHandle,
                                   final long txTimestamp,
                                   final long iteratorOptsHandle,
                                   final long start_x,
                                   final long start_c,
                                   final long end_x,
                                   final long end_c) throws IOException;

    private native long size(final long indexHandle, final long txTimestamp) throws IOException;
}
