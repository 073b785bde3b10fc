package com.drasator.starrocks.sstbuffers;

import com.selrobex.common.nio.ByteBuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Entries are collected in a direct buffer and handed to the native bulk load in one call; mCount
 * counts entries since the last reset.
 */
abstract class BaseDirectSstBuffer extends BaseSstBuffer implements SstBuffer {

    /**
     * ByteBuffer backing the internal buffer
     */
    protected final ByteBuffer mByteBuffer;

    BaseDirectSstBuffer(final int theBufferCapacity, final long theSstFileWriterHandle) {
        super(theSstFileWriterHandle);
        // Has to be a direct byte buffer to be passed over from Java to JNI
        mByteBuffer = ByteBuffers.allocateDirect(theBufferCapacity, ByteOrder.nativeOrder());
    }

    /**
     * Return the number of bytes remaining in the internal buffer
     *
     * @return number of bytes available in the internal buffer
     */
    @Override
    public int available() {
        // Bytes still free since the last reset.
        return mByteBuffer.remaining();
    }

    @Override
    public int capacity() {
        return mByteBuffer.capacity();
    }

    @Override
    public void flush() {
        // Only load when there is something buffered
        if (mCount > 0) {
            // The count goes with the buffer so the native side knows how many entries to read;
            // the reset lets the buffer be reused.
            bulkLoad(mSstFileWriterHandle, mByteBuffer, mCount);
            reset();
        }
    }

    protected abstract void bulkLoad(final long theSstFileWriterHandle, final ByteBuffer theByteBuffer, final int theCount);

    @Override
    public void reset() {
        mCount = 0;
        mByteBuffer.clear();
    }

    @Override
    public void dispose() {
        // Frees only the buffer; entries not yet flushed are not loaded.
        ByteBuffers.freeDirectByteBuffer(mByteBuffer);
    }
}
