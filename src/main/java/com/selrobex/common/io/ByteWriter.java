/*
 * Declares the writer side of the ByteReader format over a sink with a movable position. Length
 * marks the end of the data, so it can exceed the position after a move back. A bounded sink
 * reports a write that did not fit through isOverflowed instead of writing it.
 */
package com.selrobex.common.io;

import java.io.IOException;

/**
 * Writes primitive values and strings to a positioned sink of bytes, in the format read by {@link ByteReader}.
 */
public interface ByteWriter {

    /**
     * Returns the number of bytes written so far (the end of the data).
     */
    long length() throws IOException;

    /**
     * Returns the position of the next byte to write.
     */
    long getPosition() throws IOException;

    /**
     * Moves to the given position.
     */
    void setPosition(long thePosition) throws IOException;

    /**
     * Returns whether a write did not fit in a bounded sink (in which case it was not done).
     */
    boolean isOverflowed();

    void write(byte[] theData) throws IOException;

    void write(byte[] theData, int theOffset, int theLength) throws IOException;

    void writeByte(byte theValue) throws IOException;

    void writeShort(short theValue) throws IOException;

    void writeChar(char theValue) throws IOException;

    void writeInt(int theValue) throws IOException;

    /**
     * Variable-length forms take fewer bytes for small non-negative values, since each byte
     * carries 7 bits.
     */
    void writeVInt(int theValue) throws IOException;

    void writeLong(long theValue) throws IOException;

    void writeVLong(long theValue) throws IOException;

    void writeFloat(float theValue) throws IOException;

    void writeDouble(double theValue) throws IOException;

    /**
     * Written as the UTF-8 byte length followed by the bytes, which is how ByteReader reads it.
     */
    void writeString(String theValue) throws IOException;

    /**
     * Writes longs from the array; the offset into the array and the length are in bytes.
     */
    void writeBuffer(long[] theData, int theOffset, int theLength) throws IOException;
}
