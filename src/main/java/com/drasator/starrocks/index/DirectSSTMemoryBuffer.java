/*
 * Stages index elements in a direct ByteBuffer in native byte order and hands the whole buffer to
 * native flush routines for unary, binary, context or ternary data. Writers fill the buffer with
 * putLong(), watch available(), call a flush method, then reset(). dispose() frees the off-heap
 * memory.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class DirectSSTMemoryBuffer implements SSTMemoryBuffer {
    private final ByteBuffer mByteBuffer;

    DirectSSTMemoryBuffer(int theBufferSize) {
        // Native byte order lets native code read the longs exactly as putLong wrote them.
        mByteBuffer = ByteBuffers.allocateDirect(theBufferSize, ByteOrder.nativeOrder());
    }

    @Override
    public void putLong(long theLongValue) {
        // Throws BufferOverflowException if fewer than 8 bytes remain, so callers check
        // available() first.
        mByteBuffer.putLong(theLongValue);
    }

    @Override
    public void flushUnary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        // The buffer itself is passed along with the element count. Its position is left unchanged
        // here, so callers must call reset() afterwards.
        flushUnary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushTernary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress, boolean isTransactional, boolean isDelete) {
        // The transactional and delete flags are passed through to native code unchanged; only the
        // ternary flush takes them.
        flushTernary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress, isTransactional, isDelete);
    }

    @Override
    public void flushContext(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushContext(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public void flushBinary(long theSstFileWriterHandle, long theTxId, int theCount, long theIndexNativeAddress) {
        flushBinary(mByteBuffer, theSstFileWriterHandle, theTxId, theCount, theIndexNativeAddress);
    }

    @Override
    public int available() {
        // Limit minus position. For example, after twelve putLong calls into a fresh 1048576-byte
        // buffer, 1048576 - 96 = 1048480 bytes remain.
        return mByteBuffer.remaining();
    }

    @Override
    public void reset() {
        // Sets the position to 0 and the limit to the capacity without zeroing bytes; old data is
        // simply overwritten.
        mByteBuffer.clear();
    }

    @Override
    public void dispose() {
        // Releases the off-heap memory, so the buffer must not be used after this call.
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
    }

    private native void flushUnary(ByteBuffer theBuffer,
                                   long theSstFileWriterHandle,
                                   long theTxId,
                                   int theCount,
                                   long theIndexNativeAddress);

    private native void flushTernary(ByteBuffer theBuffer,
                                     long theSstFileWriterHandle,
                                     long theTxId,
                                     int theCount,
                                     long theIndexNativeAddress,
                                     boolean isTransactional,
                                     boolean isDelete);

    private native void flushContext(ByteBuffer theBuffer,
                                     long theSstFileWriterHandle,
                                     long theTxId,
                                     int theCount,
                                     long theIndexNativeAddress);

    private native void flushBinary(ByteBuffer theBuffer,
                                    long theSstFileWriterHandle,
                                    long theTxId,
                                    int theCount,
                                    long theIndexNativeAddress);
}
