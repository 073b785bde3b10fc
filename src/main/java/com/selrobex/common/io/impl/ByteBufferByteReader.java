/*
 * Reads values from a ByteBuffer through its relative getters, so each call advances the buffer's
 * position and uses the buffer's own byte order. The reported length is the buffer's limit, and
 * clone returns a reader positioned at the start.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.nio.ByteBuffers;

import java.io.IOException;
import java.nio.ByteBuffer;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.primitives.Ints;

public final class ByteBufferByteReader extends AbstractByteReader implements CloneableByteReader {

    private final ByteBuffer mBuffer;


    public ByteBufferByteReader(ByteBuffer theBuffer) {
        mBuffer = theBuffer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long length() throws IOException {
        return mBuffer.limit();
    }

    @Override
    public long getPosition() throws IOException {
        return mBuffer.position();
    }

    @Override
    public void setPosition(long thePosition) throws IOException {
        // Ints.checkedCast throws IllegalArgumentException for positions outside the int range,
        // since buffer positions are ints.
        mBuffer.position(Ints.checkedCast(thePosition));
    }

    @Override
    public int read(final byte[] theData) throws IOException {
        // Fails with BufferUnderflowException if fewer bytes remain than the array holds, and in
        // that case leaves the position unchanged.
        mBuffer.get(theData, 0, theData.length);

        return theData.length;
    }

    @Override
    public byte readByte() throws IOException {
        return mBuffer.get();
    }

    @Override
    public int readInt() throws IOException {
        return mBuffer.getInt();
    }

    @Override
    public long readLong() throws IOException {
        return mBuffer.getLong();
    }

    @Override
    public double readDouble() throws IOException {
        return mBuffer.getDouble();
    }

    @Override
    public float readFloat() throws IOException {
        return mBuffer.getFloat();
    }

    @Override
    public String readString() throws IOException {
        // Reads a four-byte length and then that many bytes, decoding them as UTF-8. This matches
        // the layout written by AbstractFile.writeString when the buffer is big-endian.
        int length = readInt();

        byte[] bytes = new byte[length];

        read(bytes);

        return new String(bytes, Charsets.UTF_8);
    }

    @Override
    public short readShort() throws IOException {
        return mBuffer.getShort();
    }

    @Override
    public CloneableByteReader clone() {
        ByteBuffer copy = ByteBuffers.duplicate(mBuffer);
        // The copy is rewound to zero, so the clone starts reading at the beginning whatever the
        // original's position.
        copy.position(0);

        return new ByteBufferByteReader(copy);
    }
}
