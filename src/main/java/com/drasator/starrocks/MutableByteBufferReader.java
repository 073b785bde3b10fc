/*
 * Adapts a ByteBuffer to ByteReader, and setSource lets one reader be pointed at different
 * buffers. Reads use the buffer's relative getters, so they move the buffer's own position and
 * follow the buffer's byte order.
 */
package com.drasator.starrocks;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * wrapper over ByteBuffer to read bytes
 */
public final class MutableByteBufferReader implements ByteReader {
    /**
     * Reported as given to setSource and not checked against the buffer's size.
     */
    private int mLength;
    private ByteBuffer mByteBuffer;

    @Override
    public long length() throws IOException {
        return mLength;
    }

    @Override
    public long getPosition() throws IOException {
        return mByteBuffer.position();
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        // Positions are absolute in the buffer, not relative to the setSource offset: after
        // setSource(buf, 10, 20), getPosition returns 10.
        mByteBuffer.position((int) thePosition);
    }

    @Override
    public int read(final byte[] theData) throws IOException {
        // Fills the whole array; ByteBuffer throws BufferUnderflowException if fewer bytes remain.
        mByteBuffer.get(theData);
        return theData.length;
    }

    @Override
    public byte readByte() throws IOException {
        return mByteBuffer.get();
    }

    @Override
    public int readInt() throws IOException {
        return mByteBuffer.getInt();
    }

    @Override
    public int readVInt() throws IOException {
        // Reads a fixed four-byte int, the same as readInt; readVLong likewise matches readLong.
        return mByteBuffer.getInt();
    }

    @Override
    public long readLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public long readVLong() throws IOException {
        return mByteBuffer.getLong();
    }

    @Override
    public double readDouble() throws IOException {
        return mByteBuffer.getDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return mByteBuffer.getFloat();
    }

    @Override
    public short readShort() throws IOException {
        return mByteBuffer.getShort();
    }

    @Override
    public String readString() throws IOException {
        throw new IllegalStateException("");
    }

    public void setSource(final ByteBuffer theByteBuffer,
                          final int theOffset,
                          final int theLength) {
        mByteBuffer = theByteBuffer;
        mLength = theLength;
        // Moves the position of the caller's buffer, which any other holder of that buffer will
        // see.
        theByteBuffer.position(theOffset);
    }
}
