/*
 * Packs value-table entries into one off-heap block and, on flush, passes the block's address and
 * the entry count to native bulkLoad. write appends at mCursor without bounds checks, so callers
 * compare available() with the entry size first. After a flush, reset moves the cursor back so the
 * block can be reused, and dispose frees the block.
 */
package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;

/**
 * A value buffer in memory allocated through Unsafe. Each entry is the key in big-endian order, the
 * value length in native order and the value, the layout the native bulk load reads.
 */
public class ValueUnsafeSstBuffer extends BaseSstBuffer implements ValueSstBuffer {

    private final int mCapacity;

    private final long mAddress;

    private long mCursor;

    public ValueUnsafeSstBuffer(final int theBufferCapacity, final long theSstFileWriterHandle) {
        super(theSstFileWriterHandle);
        mCapacity = theBufferCapacity;
        mAddress = UnsafeUtil.UNSAFE.allocateMemory(theBufferCapacity);
        mCursor = mAddress;
    }

    @Override
    public void write(final long theKey, final byte[] theValue, final int theLength) {
        // On little-endian hosts the key's bytes are reversed so that memory holds it big-endian.
        UnsafeUtil.UNSAFE.putLong(mCursor, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN ? theKey : Long.reverseBytes(theKey));
        UnsafeUtil.UNSAFE.putInt(mCursor + Long.BYTES, theLength);
        UnsafeUtil.UNSAFE.copyMemory(theValue, UnsafeUtil.UNSAFE.arrayBaseOffset(byte[].class), null, mCursor + Long.BYTES + Integer.BYTES, theLength);
        // A 5-byte value advances the cursor 8 + 4 + 5 = 17 bytes; with capacity 64, available()
        // then reports 47.
        mCursor += Long.BYTES + Integer.BYTES + theLength;
        ++mCount;
    }

    @Override
    public int available() {
        return (int) (mAddress + mCapacity - mCursor);
    }

    @Override
    public int capacity() {
        return mCapacity;
    }

    @Override
    public void flush() {
        // With no entries the native call is skipped and nothing is reset.
        if (mCount > 0) {
            bulkLoad(mSstFileWriterHandle, mAddress, mCount);
            reset();
        }
    }

    @Override
    public void reset() {
        mCount = 0;
        mCursor = mAddress;
    }

    @Override
    public void dispose() {
        UnsafeUtil.UNSAFE.freeMemory(mAddress);
    }

    private native void bulkLoad(final long theSstFileWriterHandle, final long theAddress, final int theCount);
}
