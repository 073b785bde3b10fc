/*
 * Wraps a byte array in a ByteBuffer set to the platform's native byte order and serves it through
 * the AbstractByteReader operations, so tests can hand collections elements whose longs read back
 * exactly as written; ofLongs builds such an array from longs, and every read advances the one
 * shared buffer position.
 */
package com.selrobex.memory;

import com.selrobex.common.io.impl.AbstractByteReader;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A reader of a byte array whose longs are read in the system byte order, the order the
 * memory-managed collections store values in.
 */
public final class NativeOrderReader extends AbstractByteReader {

    /**
     * Holds both the bytes and the read position; length reports the buffer's limit, which for a
     * wrapped array is the whole array.
     */
    private final ByteBuffer mBuffer;

    public NativeOrderReader(byte[] theBytes) {
        mBuffer = ByteBuffer.wrap(theBytes).order(ByteOrder.nativeOrder());
    }

    /**
     * @return a reader of the longs in the system byte order
     */
    public static NativeOrderReader ofLongs(long... theValues) {
        // Eight bytes per value, so ofLongs(1, 2) yields a 16-byte array holding 1 then 2.
        final ByteBuffer aBuffer = ByteBuffer.allocate(theValues.length * Long.BYTES).order(ByteOrder.nativeOrder());
        for (long aValue : theValues) {
            aBuffer.putLong(aValue);
        }
        return new NativeOrderReader(aBuffer.array());
    }

    @Override
    public long length() {
        return mBuffer.limit();
    }

    @Override
    public long getPosition() {
        return mBuffer.position();
    }

    @Override
    public void setPosition(long thePosition) {
        mBuffer.position((int) thePosition);
    }

    @Override
    public byte readByte() throws IOException {
        if (!mBuffer.hasRemaining()) {
            throw new EOFException();
        }
        return mBuffer.get();
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        // Copies no more than remains, so a request past the end returns a shorter count, zero at
        // the end, instead of throwing.
        final int aCount = Math.min(theLength, mBuffer.remaining());
        mBuffer.get(theData, theOffset, aCount);
        return aCount;
    }

    @Override
    public long readLong() throws IOException {
        // Checks for a full eight bytes first, so a partial long at the tail raises EOFException
        // rather than ByteBuffer's BufferUnderflowException.
        if (mBuffer.remaining() < Long.BYTES) {
            throw new EOFException();
        }
        return mBuffer.getLong();
    }
}
