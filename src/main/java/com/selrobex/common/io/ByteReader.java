/*
 * Declares the reader of the ByteWriter format over a source that has a length and a movable
 * position. Implementations supply readByte, the number readers and position control. The defaults
 * here build array, boolean, long-buffer and native-memory reads from readByte and readLong.
 */
package com.selrobex.common.io;

import java.io.IOException;

import com.selrobex.common.unsafe.UnsafeUtil;

/**
 * Reads primitive values and strings from a positioned source of bytes, in the format written by
 * {@link ByteWriter}: big-endian numbers, variable length ints and longs (7 bits a byte, low bits first), and strings
 * as their UTF-8 length (an int) followed by the bytes.
 */
public interface ByteReader {

    /**
     * Returns the number of bytes of the source.
     */
    long length() throws IOException;

    /**
     * Returns the position of the next byte to read.
     */
    long getPosition() throws IOException;

    /**
     * Moves to the given position.
     */
    void setPosition(long thePosition) throws IOException;

    byte readByte() throws IOException;

    /**
     * Reads bytes to fill the array.
     *
     * @return the number of bytes read
     */
    default int read(final byte[] theData) throws IOException {
        return read(theData, 0, theData.length);
    }

    /**
     * Reads the given number of bytes into the array from the offset.
     *
     * @return the number of bytes read
     */
    default int read(final byte[] theData, final int theOffset, final int theLength) throws IOException {
        // Fills theData[theOffset] through theData[theOffset + theLength - 1] one byte at a time
        // and always reports theLength.
        for (int i = theOffset; i < theOffset + theLength; i++) {
            theData[i] = readByte();
        }
        return theLength;
    }

    default boolean readBoolean() throws IOException {
        // Any nonzero byte reads as true.
        return readByte() != 0;
    }

    short readShort() throws IOException;

    int readInt() throws IOException;

    int readVInt() throws IOException;

    long readLong() throws IOException;

    long readVLong() throws IOException;

    float readFloat() throws IOException;

    double readDouble() throws IOException;

    String readString() throws IOException;

    /**
     * Reads longs into the array; the offset into the array and the length are in bytes and multiples of 8.
     *
     * @return the number of bytes read
     */
    default long readBuffer(final long[] theBuffer, final long theOffset, final long theLength) throws IOException {
        // Byte counts become long indices by dividing by 8, so an offset of 16 and a length of 24
        // fill theBuffer[2] through theBuffer[4].
        final int aStart = (int) (theOffset >> 3);
        final int aEnd = aStart + (int) (theLength >> 3);
        for (int i = aStart; i < aEnd; i++) {
            theBuffer[i] = readLong();
        }
        return theLength;
    }

    /**
     * Reads the given number of bytes into native memory at the given address.
     *
     * @return the number of bytes read
     */
    default int readNative(final long theAddress, final int theLength) throws IOException {
        // Fails before anything is read when UnsafeUtil reports no access, so the position is left
        // unchanged.
        if (!UnsafeUtil.UNSAFE_AVAILABLE) {
            throw new UnsupportedOperationException("Native memory is not accessible");
        }
        // Stops at the end of the source: with length 100, position 90 and theLength 20, only 10
        // bytes are copied and 10 is returned.
        final int aLength = (int) Math.min(theLength, length() - getPosition());
        for (int i = 0; i < aLength; i++) {
            UnsafeUtil.UNSAFE.putByte(theAddress + i, readByte());
        }
        return aLength;
    }
}
