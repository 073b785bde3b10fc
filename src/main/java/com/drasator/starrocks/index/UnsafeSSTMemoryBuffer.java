/*
 * Off-heap SSTMemoryBuffer allocated once through Unsafe. putLong writes at a moving cursor, each
 * flush passes the buffer's fixed start address to native code together with the caller's count,
 * and reset rewinds the cursor so the buffer can be reused. The memory is released only by
 * dispose.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.unsafe.UnsafeUtil;

final class UnsafeSSTMemoryBuffer implements SSTMemoryBuffer {
    private final int mBufferSize;
    /**
     * Fixed start address; every flush reads from here, wherever the cursor is.
     */
    private final long mBufferAddress;
    protected long mCursorAddress;

    UnsafeSSTMemoryBuffer(final int theBufferSize) {
        mBufferSize = theBufferSize;
        mBufferAddress = UnsafeUtil.UNSAFE.allocateMemory(theBufferSize);
        mCursorAddress = mBufferAddress;
    }

    @Override
    public void putLong(final long theLongValue) {
        UnsafeUtil.UNSAFE.putLong(mCursorAddress, theLongValue);
        // Each long advances the cursor by 8 bytes with no bound check, so callers must check
        // available() before writing.
        mCursorAddress += 8;
    }

    @Override
    public int available() {
        // Bytes left before the end: a 64-byte buffer holding 3 longs gives 64 - 24 = 40.
        return (int) (mBufferAddress + mBufferSize - mCursorAddress);
    }

    @Override
    public void reset() {
        // Only the cursor moves; old bytes stay until they are overwritten.
        mCursorAddress = mBufferAddress;
    }

    @Override
    public void flushUnary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        // Flushing leaves the cursor where it was, so callers reset it before refilling the
        // buffer.
        flushUnary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushTernary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress, final boolean isTransactional, final boolean isDelete) {
        flushTernary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress, isTransactional, isDelete);
    }

    @Override
    public void flushContext(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        flushContext(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushBinary(final long theSstFileWriterHandle, final long theTxId, final int theCount, final long theIndexNativeAddress) {
        flushBinary(mBufferAddress, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    private native void flushUnary(long bufferAddress, long sstFileWriterHandle, long txId, int count, long indexNativeAddress);
    private native void flushBinary(long bufferAddress, long sstFileWriterHandle, long txId, int count, long indexNativeAddress);
    private native void flushTernary(long bufferAddress, long sstFileWriterHandle, long txId, int count, long indexNativeAddress, final boolean isTransactional, final boolean isDelete);
    private native void flushContext(long bufferAddress, long sstFileWriterHandle, long txId, int count, long indexNativeAddress);

    @Override
    public void dispose() {
        // After this call both addresses point to freed memory, so the buffer must not be used
        // again.
        UnsafeUtil.UNSAFE.freeMemory(mBufferAddress);
    }
}
