/*
 * Exposes the memory of a natively allocated write batch to Java as a direct ByteBuffer and
 * implements MemoryBuffer over it. The constructor gets a native handle and then a buffer view for
 * that handle. Relative get/put calls advance the ByteBuffer's own position, while the
 * address-taking variants write at an absolute index and leave the position alone. writeBatch
 * hands the same handle back to native code, and dispose releases it and nulls the buffer, so any
 * later buffer call throws NullPointerException.
 */
package com.drasator.starrocks.batches.buffer.source;

import com.selrobex.common.base.Disposables;
import com.drasator.starrocks.batches.buffer.MemoryBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A {@link MemoryBuffer} implemented using direct {@link ByteBuffer}
 */
@SuppressWarnings("PMD.MethodNamingConventions")
public final class DirectMemoryBuffer implements MemoryBuffer {

    /**
     * Native handle of the write batch; passed to writeBatch and released in dispose.
     */
    private final long mWriteBatchHandle;

    /**
     * View of the batch memory returned by native code; set to null by dispose.
     */
    private ByteBuffer mByteBuffer;

    public DirectMemoryBuffer(final int theRequestedCapacity) {
        long aWriteBatchHandle = allocateWriteBatch(theRequestedCapacity);
        // ByteBuffer defaults to big-endian, so the order is switched to the platform's native
        // order and multi-byte values are stored in that byte order.
        mByteBuffer = getBuffer(aWriteBatchHandle).order(ByteOrder.nativeOrder());
        mWriteBatchHandle = aWriteBatchHandle;

        Disposables.markCreated(this);
    }

    @Override
    public byte getByte() {
        // Relative reads and writes throw BufferUnderflowException or BufferOverflowException when
        // fewer bytes than the value needs remain before the limit.
        return mByteBuffer.get();
    }

    @Override
    public byte getByte(final int theAddress) {
        return mByteBuffer.get(theAddress);
    }

    @Override
    public void put(byte[] theData, int theOffset, int theLength) {
        mByteBuffer.put(theData, theOffset, theLength);
    }

    @Override
    public void putByte(final byte theValue) {
        mByteBuffer.put(theValue);
    }

    @Override
    public short getShort() {
      return mByteBuffer.getShort();
    }

    @Override
    public void putShort(final short theValue) {
        mByteBuffer.putShort(theValue);
    }

    @Override
    public void putInt(final int theValue) {
        mByteBuffer.putInt(theValue);
    }

    @Override
    public void putFloat(final float theValue) {
        mByteBuffer.putFloat(theValue);
    }

    @Override
    public void putLong(final long theValue) {
        mByteBuffer.putLong(theValue);
    }

    @Override
    public void putDouble(final double theValue) {
        mByteBuffer.putDouble(theValue);
    }

    @Override
    public void putBoolean(final boolean theValue) {
        // Booleans take one byte: 1 for true, 0 for false.
        mByteBuffer.put((byte)(theValue ? 1 : 0));
    }

    @Override
    public void putChar(final char theValue) {
        mByteBuffer.putChar(theValue);
    }

    @Override
    public void putByte(final int theAddress, final byte theValue) {
        mByteBuffer.put(theAddress, theValue);
    }

    @Override
    public void putShort(final int theAddress, final short theValue) {
        mByteBuffer.putShort(theAddress, theValue);
    }

    @Override
    public void putInt(final int theAddress, final int theValue) {
        mByteBuffer.putInt(theAddress, theValue);
    }

    @Override
    public void putFloat(final int theAddress, final float theValue) {
        mByteBuffer.putFloat(theAddress, theValue);
    }

    @Override
    public void putLong(final int theAddress, final long theValue) {
        mByteBuffer.putLong(theAddress, theValue);
    }

    @Override
    public void putDouble(final int theAddress, final double theValue) {
        mByteBuffer.putDouble(theAddress, theValue);
    }

    @Override
    public void putBoolean(final int theAddress, final boolean theValue) {
        putByte(theAddress, (byte)(theValue ? 1 : 0));
    }

    @Override
    public void putChar(final int theAddress, final char theValue) {
        mByteBuffer.putChar(theAddress, theValue);
    }

    @Override
    public void dispose() {
        try {
            // The finally block still nulls the buffer and records the release if the native
            // release throws.
            releaseWriteBatch(mWriteBatchHandle);
        } finally {
            mByteBuffer = null;
            Disposables.markReleased(this);
        }
    }

    @Override
    public int getPosition() {
        return mByteBuffer.position();
    }

    @Override
    public void put(final int theAddress, final byte[] theData, final int theOffset, final int theLength) {
        for (int aBytesWritten = 0; aBytesWritten < theLength; aBytesWritten++) {
            // Copies one byte at a time at absolute indices, so the position is unchanged. For
            // example, address 10, offset 2 and length 3 write theData[2..4] to indices 10..12. An
            // index past the limit throws IndexOutOfBoundsException after the earlier bytes are
            // already written.
            mByteBuffer.put(theAddress + aBytesWritten, theData[theOffset + aBytesWritten]);
        }
    }

    @Override
    public void writeBatch(final long theDbHandle, final boolean theIsBulkMode, final int theWrittenBytes) {
        // Forwards this buffer's handle together with the caller's DB handle, mode and byte count;
        // the buffer position is not touched here.
        writeBatch(theDbHandle, mWriteBatchHandle, theIsBulkMode, theWrittenBytes);
    }

    @Override
    public void clear() {
        // Sets position to 0 and limit to capacity without erasing bytes, so available() returns
        // the full capacity again.
        mByteBuffer.clear();
    }

    @Override
    public int available() {
        return mByteBuffer.remaining();
    }

    @Override
    public void setPosition(final int thePosition) {
        mByteBuffer.position(thePosition);
    }

    private native void writeBatch(long theDbHandle, long theWriteBatchHandle, boolean theIsBulkMode, int theWrittenBytes);

    private native void releaseWriteBatch(long theWriteBatchHandle);

    private native long allocateWriteBatch(int theRequestedCapacity);

    private native ByteBuffer getBuffer(long theWriteBatchHandle);
}
