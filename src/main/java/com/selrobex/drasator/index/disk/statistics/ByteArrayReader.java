/*
 * Reads fixed-width primitives and length-prefixed strings from a byte array, starting at a cursor
 * that each read moves forward by the width it consumed. The bytes are reached through a memory
 * accessor instead of direct indexing, and the absolute `putLong` writes through that same
 * accessor.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.memoryblock.ByteArrayMemoryAccessor;
import com.selrobex.memory.memoryblock.UnsafeByteArrayMemoryAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ByteArrayReader implements ByteReader {

    /**
     * Cursor for the next read. It starts at 0 and only the `read*` methods and `setPosition` move
     * it.
     */
    private int mPosition = 0;

    private final int mLength;

    // unsafe accessor when available, plain byte array accessor otherwise
    private final MemoryAccessor mAccessor;

    public ByteArrayReader(byte[] theBytes) {
        mLength = theBytes.length;

        // Uses the unsafe accessor when the platform supports it and the plain array accessor
        // otherwise, so the read methods work the same in both cases.
        mAccessor = UnsafeUtil.UNSAFE_AVAILABLE
                    ? new UnsafeByteArrayMemoryAccessor(theBytes)
                    : new ByteArrayMemoryAccessor(theBytes);
    }

    /**
     * Writes at an absolute offset and leaves the cursor where it is.
     */
    public void putLong(int pos, long value){
        mAccessor.putLong(pos, value);
    }

    @Override
    public long length() throws IOException {
        return (long)mLength;
    }

    @Override
    public long getPosition() throws IOException {
        return (long)mPosition;
    }

    @Override
    public void setPosition(long thePosition) {
        // Positions must fit in an int, because the cursor is stored as one.
        mPosition = (int)thePosition;
    }

    @Override
    public int read(byte[] theData) throws IOException {
        // Always copies the whole destination array and reports its full length, so callers never
        // see a short read.
        mAccessor.copyToByteArray(mPosition, theData, 0, theData.length);
        mPosition += theData.length;
        return theData.length;
    }

    @Override
    public byte readByte() throws IOException {
        return mAccessor.getByte(mPosition++);
    }

    @Override
    public int readInt() throws IOException {
        int aValue = mAccessor.getInt(mPosition);
        mPosition += 4;
        return aValue;
    }

    @Override
    public int readVInt() throws IOException {
        // Not variable-length here: this reads a plain 4-byte int, the same as `readInt`.
        return readInt();
    }

    @Override
    public long readLong() throws IOException {
        long aValue = mAccessor.getLong(mPosition);
        mPosition += 8;
        return aValue;
    }

    @Override
    public long readVLong() throws IOException {
        return readLong();
    }

    @Override
    public double readDouble() throws IOException {
        double aValue = mAccessor.getDouble(mPosition);
        mPosition += 8;
        return aValue;
    }

    @Override
    public float readFloat() throws IOException {
        float aValue = mAccessor.getFloat(mPosition);
        mPosition += 4;
        return aValue;
    }

    @Override
    public short readShort() throws IOException {
        short aValue = mAccessor.getShort(mPosition);
        mPosition += 2;
        return aValue;
    }

    @Override
    public String readString() throws IOException {
        // Reads a 4-byte length prefix followed by that many UTF-8 bytes. For example, a prefix of
        // 3 moves the cursor forward by 7 in total.
        final int aLength = readInt();

        byte[] data = new byte[aLength];
        read(data);

        return new String(data, StandardCharsets.UTF_8);
    }
}
