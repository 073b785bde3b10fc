/*
 * Reads the entries stored under one transaction id from a native iterator, in batches passed
 * through a direct buffer. The constructor creates the iterator from the 8-byte encoding of the
 * transaction id. Each call to next() lets the subclass read from the current batch. When a batch
 * is used up, next() refills it through fetch(), and the status byte returned by the native side
 * decides what happens next. A status of BUFFER_TOO_SMALL takes the single-element path in
 * fetchKeyValue, and ITERATOR_FINISHED ends the iteration. reset() rewinds both the native
 * iterator and the Java state, and dispose() frees the iterator and the buffer once.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.drasator.starrocks.MutableByteBufferReader;
import com.drasator.starrocks.MutableMemoryByteReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.sstbuffers.ByteBufferMemoryAccessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

abstract class BaseBufferedReader implements Disposable {

    private static final int BUFFER_SIZE = 1024;

    /**
     * The status codes come from the native side when the class initializes, so the Java
     * comparisons always match the values that fetchNext returns.
     */
    private static final byte BUFFER_TOO_SMALL      = buffertoosmall();
    private static final byte ITERATOR_FINISHED     = iteratorfinished();
    private static final byte INITIAL               = initial();

    protected final long mDbh;
    protected final long mCfId;
    protected final long mTxId;
    /**
     * Number of elements reported by the last fetch; while it is nonzero, next() reads from the
     * buffer without calling the native side.
     */
    protected int mFetched = 0;
    protected byte mStatus = INITIAL;

    protected volatile long mIteratorId;

    protected final ByteBuffer mByteBuffer;

    protected ByteReader mResultByteReader;
    private final AtomicBoolean mDisposed = new AtomicBoolean(false);

    protected final MutableMemoryByteReader mMemoryByteReader;
    protected final MutableByteBufferReader mByteBufferReader;

    BaseBufferedReader(final long theTxId,
                       final NativeDatabase theNativeDatabase,
                       final NativeKVStore theNativeKVStore) {

        mTxId = theTxId;
        mCfId = theNativeKVStore.nativeAddress();
        mDbh = theNativeDatabase.getRocksDbAddress();
        // keySize() is an overridable call made from the constructor, so an override runs before
        // the subclass's own fields are initialized and must not depend on them.
        mIteratorId = createIterator(mDbh, mCfId, createTransactionKey(theTxId), keySize());
        mByteBuffer = ByteBuffers.allocateDirect(BUFFER_SIZE, ByteOrder.nativeOrder());

        mByteBufferReader = new MutableByteBufferReader();
        mMemoryByteReader = new MutableMemoryByteReader();

        Disposables.markCreated(this);
    }

    protected int keySize() {
        // Matches the 8 bytes produced by createTransactionKey; both the key and this size go to
        // createIterator.
        return Long.BYTES;
    }

    private void fetch() {
        mByteBuffer.clear();

        // Fetch next element and store into the ByteBuffer
        mStatus = fetchNext(mDbh, mCfId, mIteratorId, mByteBuffer, BUFFER_SIZE, mTxId);

        // Read number of elements
        mFetched = ByteOrderUtil.readInt(ByteBufferMemoryAccessor.INSTANCE, mByteBuffer, mByteBuffer.position(), true);
        // Skips past the 4-byte count so that readNextElement starts at the first element.
        mByteBuffer.position(mByteBuffer.position() + Integer.BYTES);
    }

    /**
     * Move iterator to next element
     * @return whether an element is available
     */
    @SuppressWarnings("JniMissingFunction")
    public boolean next() {
        // Check whether current buffer is exhausted
        if (mFetched == 0) {
            // Handle exceptional status States
            if (mStatus == BUFFER_TOO_SMALL) {
                // The previous batch ended because the next element did not fit, so that element
                // is read on its own.
                fetchKeyValue();
                return true;
            }
            // iterator is completely done
            else if (mStatus == ITERATOR_FINISHED) {
                // Returns without calling the native side again once it has reported that the
                // iterator is finished.
                return false;
            }

            fetch();

            // If nothing was fetched and the status can not handle the state
            if (mFetched == 0) {
                // A fetch can return zero elements; the status then decides whether this is the
                // oversized-element case, the end of iteration, or an error.
                return handleEmptyBuffer();
            }
        }

        readNextElement();
        return true;
    }

    @SuppressWarnings("JniMissingFunction")
    private void fetchKeyValue() {
        // The buffer has been too small for the current element, so it is
        // read on its own before the iterator is advanced
        fetchKeyValue0();
        // Advances the native iterator past the element just read on its own, so that the next
        // fetch does not return it again.
        iterateNext(mIteratorId);
        mByteBuffer.clear();
        // Setting INITIAL makes the next call to next() do a normal fetch. mFetched is already
        // zero at both call sites, so it needs no reset.
        mStatus = INITIAL;
    }

    @SuppressWarnings("JniMissingFunction")
    private native void iterateNext(long theIteratorId);

    @SuppressWarnings("JniMissingFunction")
    protected abstract void fetchKeyValue0();

    @SuppressWarnings("JniMissingFunction")
    protected abstract void readNextElement();

    @SuppressWarnings("JniMissingFunction")
    private boolean handleEmptyBuffer() {
        // Handle exceptional status States
        if (mStatus == BUFFER_TOO_SMALL) {
            fetchKeyValue();
            return true;
        }
        // iterator is completely done
        else if (mStatus == ITERATOR_FINISHED) {
            return false;
        }
        // A zero count with any status other than BUFFER_TOO_SMALL or ITERATOR_FINISHED leaves no
        // way to continue.
        throw new IllegalStateException("Fatal error during iteration");
    }

    public void reset() {
        resetIterator(mIteratorId);
        // The Java state is cleared as well, so that elements from the old batch are not read
        // after the native iterator has been rewound.
        resetState();
    }

    /**
     * Resets the state of the buffered reader
     */
    protected void resetState() {
        mByteBuffer.clear();
        mStatus = INITIAL;
        mFetched = 0;
    }

    /**
     * Release all native resources maintained by this object.
     */
    @Override
    public final void dispose() {
        // Only the first call to dispose() releases the native iterator and the buffer; later
        // calls do nothing.
        if (mDisposed.compareAndSet(false, true)) {
            Disposables.markReleased(this);
            AutoCloser.close(new AutoCloseable[]{() -> disposeIterator(mIteratorId),
                   () -> ByteBuffers.freeDirectByteBuffer(mByteBuffer)
            });
        }
    }

    /**
     * Encodes the transaction id as an 8-byte key
     *
     * @param theTxId the transaction id
     */
    protected byte[] createTransactionKey(final long theTxId) {
        final byte[] aKey = new byte[8];
        ByteOrderUtil.writeLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, aKey, 0L, theTxId, true);
        return aKey;
    }

    @SuppressWarnings("JniMissingFunction")
    protected abstract byte fetchNext(final long theDbHandle,
                                      final long theCfId,
                                      final long theIteratorId,
                                      final ByteBuffer theByteBuffer,
                                      final int theBufferSize,
                                      final long theTxId);

    @SuppressWarnings("JniMissingFunction")
    protected native long createIterator(final long theDbHandle, final long theCfId, final byte[] theKey, final int theKeySize);

    @SuppressWarnings("JniMissingFunction")
    private native void resetIterator(final long theIteratorId);

    @SuppressWarnings("JniMissingFunction")
    protected native void disposeIterator(final long theIteratorId);

    private static native byte iteratorfinished();

    private static native byte buffertoosmall();

    private static native byte initial();

}
