/*
 * Declares a file of a directory that can be read and written in two ways: sequentially, through
 * the inherited ByteReader and ByteWriter at a current position, or at an absolute position. The
 * positional methods exist for each value kind: bytes, byte arrays, int, long, float, double,
 * variable-length int and long, and strings. Positions are long offsets, so a file is not limited
 * to the int range. The argument orders differ between the two positional array methods: read
 * takes the array, offset and size and then the position, while the four-argument write takes the
 * array and the position before the offset and length. persist forces written data to disk, and
 * close comes from Closeable.
 */
package com.selrobex.common.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A file of a {@link Directory}, read and written either at its current position (as a {@link ByteReader} and
 * {@link ByteWriter}) or at given positions.
 */
public interface IOFile extends ByteReader, ByteWriter, Closeable {

    /**
     * How a file is opened.
     */
    enum Mode {
        READ_ONLY, READ_WRITE
    }

    Directory getDirectory();

    String getName();

    /**
     * Reports whether the file was opened READ_ONLY or READ_WRITE.
     */
    Mode mode();

    byte readByte(long thePosition) throws IOException;

    /**
     * Reads {@code theSize} bytes at the position into the array from the offset.
     *
     * @return the number of bytes read
     */
    int read(byte[] theData, int theOffset, int theSize, long thePosition) throws IOException;

    int read(byte[] theData, long thePosition) throws IOException;

    int readInt(long thePosition) throws IOException;

    long readLong(long thePosition) throws IOException;

    double readDouble(long thePosition) throws IOException;

    float readFloat(long thePosition) throws IOException;

    int readVInt(long thePosition) throws IOException;

    long readVLong(long thePosition) throws IOException;

    String readString(long thePosition) throws IOException;

    void writeByte(byte theValue, long thePosition) throws IOException;

    void write(byte[] theData, long thePosition) throws IOException;

    /**
     * Writes {@code theLength} bytes of the array from the offset at the position.
     */
    void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException;

    void writeInt(int theValue, long thePosition) throws IOException;

    void writeLong(long theValue, long thePosition) throws IOException;

    void writeDouble(double theValue, long thePosition) throws IOException;

    void writeFloat(float theValue, long thePosition) throws IOException;

    void writeString(String theValue, long thePosition) throws IOException;

    void writeVInt(int theValue, long thePosition) throws IOException;

    void writeVLong(long theValue, long thePosition) throws IOException;

    /**
     * Forces what was written to disk.
     */
    void persist() throws IOException;

    @Override
    void close() throws IOException;
}
