/*
 * Measures how many bytes a sequence of ByteWriter calls would produce, without storing any of
 * them. A caller runs a write, such as a ByteIO.write, against it and then reads bytesCount. Each
 * write method adds a fixed width or the given data length to one running int. Length, position
 * and overflow queries throw UnsupportedOperationException, so only writers that never call them
 * can be measured.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.io.ByteWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Calculates the number of bytes that would be written, counting strings as UTF-8.
 */
public final class CalculateByteWriter implements ByteWriter {

    /**
     * Starts at zero and is never reset, so each measurement needs a fresh instance.
     */
    private int aSizeInBytes = 0;

    public CalculateByteWriter() {
    }

    @Override
    public long length() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isOverflowed() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getPosition() throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(final byte[] theData) throws IOException {
        aSizeInBytes += theData.length;
    }

    @Override
    public void write(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        // Only theLength is counted; the offset does not affect the size.
        aSizeInBytes += theLength;
    }

    @Override
    public void writeByte(final byte theValue) throws IOException {
        aSizeInBytes += 1;
    }

    @Override
    public void writeInt(final int theValue) throws IOException {
        aSizeInBytes += 4;
    }

    @Override
    public void writeVInt(final int theValue) throws IOException {
        // Variable-length ints are counted at a fixed four bytes, the same as writeInt.
        aSizeInBytes += 4;
    }

    @Override
    public void writeLong(final long theValue) throws IOException {
        aSizeInBytes += 8;
    }

    @Override
    public void writeShort(final short theValue) throws IOException {
        aSizeInBytes += 2;
    }

    @Override
    public void writeChar(final char theChar) throws IOException {
        aSizeInBytes += 2;
    }

    @Override
    public void writeVLong(final long theValue) throws IOException {
        // Variable-length longs are counted at a fixed eight bytes, the same as writeLong.
        aSizeInBytes += 8;
    }

    @Override
    public void writeDouble(final double theValue) throws IOException {
        aSizeInBytes += 8;
    }

    @Override
    public void writeFloat(final float theValue) throws IOException {
        aSizeInBytes += 4;
    }

    @Override
    public void writeString(final String theValue) throws IOException {
        // 4 bytes for the length prefix
        aSizeInBytes += 4;
        // Example: "héllo" encodes to 6 UTF-8 bytes because é takes two, so this call adds 4 + 6 =
        // 10.
        aSizeInBytes += theValue.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public void writeBuffer(final long[] theData, final int theOffset, final int theLength) throws IOException {
        aSizeInBytes += theLength;
    }

    /**
     * Total bytes counted across every write since construction.
     */
    public int bytesCount() {
        return aSizeInBytes;
    }

}
