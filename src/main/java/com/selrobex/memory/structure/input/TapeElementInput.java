/*
 * Declares the read side of one tape element: a ByteReader bounded to that element, with extra
 * reads that take a position and reads into long, char and byte arrays. The element's place is
 * exposed through address(), and cloneInput lets a factory build a second input over the same
 * element. Callers either read in sequence or jump with the positional reads. reset returns to the
 * first byte. finish tells an input that reads in order from a shared source that the element is
 * done.
 */
package com.selrobex.memory.structure.input;

import com.selrobex.common.io.ByteReader;

/**
 * Reader of one element of a tape, wherever it lies (memory blocks, a spill file, a reader).
 * Positions count from the element's first byte; the reads that take a position read there and
 * leave the position after the value. Multi-byte values are in the system byte order. Reads past
 * the element's end fail with an unchecked exception.
 */
public interface TapeElementInput extends ByteReader {

    /**
     * In the inputs here this is the same as getElementLength: the element's byte count, not the
     * length of the source it lies in.
     */
    @Override
    long length();

    @Override
    int read(byte[] theData);

    @Override
    byte readByte();

    @Override
    short readShort();

    @Override
    int readInt();

    @Override
    int readVInt();

    @Override
    long readLong();

    @Override
    long readVLong();

    @Override
    float readFloat();

    @Override
    double readDouble();

    @Override
    String readString();

    /**
     * Moves the position to thePosition, then reads as readByte() does, so a following plain read
     * continues just after this byte.
     */
    byte readByte(long thePosition);

    int readInt(long thePosition);

    long readLong(long thePosition);

    /**
     * Reads theLength bytes into the long array, from byte theDstOffset of the array on.
     *
     * @return the bytes read
     */
    @Override
    long readBuffer(long[] theBuffer, long theDstOffset, long theLength);

    /**
     * Reads theLength bytes into the char array, from byte theDstOffset of the array on.
     *
     * @return the bytes read
     */
    long readBuffer(char[] theBuffer, long theDstOffset, long theLength);

    /**
     * @return the bytes read into the start of the array, at most theLength
     */
    int readBuffer(byte[] theBuffer, int theLength);

    /**
     * @return the bytes read into the array from theOffset on, at most theLength
     */
    int readBuffer(byte[] theBuffer, int theOffset, int theLength);

    /**
     * @return the element's length in bytes
     */
    long getElementLength();

    /**
     * @return where the element is: its address in its block chain or spill file, -1 if it has none
     */
    long address();

    /**
     * Moves back to the element's first byte.
     */
    void reset();

    /**
     * Ends the use of the element, for inputs that read it in order from a shared source; by
     * default there is nothing to do.
     */
    default void finish() {
    }

    /**
     * @return an input over the same element made by the factory, valid as the factory's inputs are
     */
    <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory);
}
