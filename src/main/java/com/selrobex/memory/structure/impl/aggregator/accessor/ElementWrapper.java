/*
 * Lets a functor treat an element in the aggregator's blocks as an ordinary reader and writer.
 * Every read and write is forwarded to one block chain reader-writer, at that reader-writer's own
 * position. The wrapper itself keeps only the element's length, which its owner sets in the public
 * mLength field before handing it out. setPosition moves that shared position, so the caller
 * places it at the element, or at the value inside it, before reading or folding.
 */
package com.selrobex.memory.structure.impl.aggregator.accessor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;

/**
 * An element held in an aggregator's memory, which a functor reads and folds values into in
 * place: positions are addresses in the data blocks, the length is the element's.
 */
public final class ElementWrapper implements ByteReader, ByteWriter {

    /**
     * The object the constructor got; positions set through the wrapper are its positions, seen by
     * every other user of it.
     */
    private final MemoryBlockChainByteReaderWriter mData;
    /**
     * The length of the element in bytes.
     */
    public long mLength;

    /**
     * theData is neither copied nor checked; a null one fails on the first access.
     */
    public ElementWrapper(MemoryBlockChainByteReaderWriter theData) {
        mData = theData;
    }

    @Override
    public long length() {
        // No read or write here consults mLength, so it bounds nothing; callers use it to know
        // where the element ends.
        return mLength;
    }

    @Override
    public long getPosition() {
        return mData.getPosition();
    }

    @Override
    public void setPosition(long thePosition) {
        // Takes an address in the data blocks, not an offset from the element's start, so the
        // caller adds the element's start itself.
        mData.setPosition(thePosition);
    }

    @Override
    public boolean isOverflowed() {
        // Always false, whatever mLength and the position are.
        return false;
    }

    @Override
    public byte readByte() {
        return mData.readByte();
    }

    @Override
    public int read(byte[] theData, int theOffset, int theLength) {
        // Returns what the reader-writer's read returns, without limiting theLength to the bytes
        // left in the element.
        return mData.read(theData, theOffset, theLength);
    }

    @Override
    public short readShort() throws java.io.IOException {
        // The methods that declare IOException pass on whatever the reader-writer throws,
        // unchanged.
        return mData.readShort();
    }

    @Override
    public int readInt() {
        return mData.readInt();
    }

    @Override
    public int readVInt() throws java.io.IOException {
        return mData.readVInt();
    }

    @Override
    public long readLong() {
        return mData.readLong();
    }

    @Override
    public long readVLong() throws java.io.IOException {
        return mData.readVLong();
    }

    @Override
    public float readFloat() throws java.io.IOException {
        return mData.readFloat();
    }

    @Override
    public double readDouble() throws java.io.IOException {
        return mData.readDouble();
    }

    @Override
    public String readString() throws java.io.IOException {
        return mData.readString();
    }

    @Override
    public void write(byte[] theData) throws java.io.IOException {
        // Goes through the three-argument write with offset zero and the full length; a null array
        // throws NullPointerException here.
        mData.write(theData, 0, theData.length);
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) {
        mData.write(theData, theOffset, theLength);
    }

    /**
     * Like every write here, this overwrites bytes at the shared position, which is how a functor
     * folds a value into the element in place.
     */
    @Override
    public void writeByte(byte theValue) throws java.io.IOException {
        mData.writeByte(theValue);
    }

    @Override
    public void writeShort(short theValue) throws java.io.IOException {
        mData.writeShort(theValue);
    }

    @Override
    public void writeChar(char theValue) throws java.io.IOException {
        mData.writeChar(theValue);
    }

    @Override
    public void writeInt(int theValue) {
        mData.writeInt(theValue);
    }

    @Override
    public void writeVInt(int theValue) throws java.io.IOException {
        mData.writeVInt(theValue);
    }

    @Override
    public void writeLong(long theValue) {
        mData.writeLong(theValue);
    }

    @Override
    public void writeVLong(long theValue) throws java.io.IOException {
        mData.writeVLong(theValue);
    }

    @Override
    public void writeFloat(float theValue) throws java.io.IOException {
        mData.writeFloat(theValue);
    }

    @Override
    public void writeDouble(double theValue) throws java.io.IOException {
        mData.writeDouble(theValue);
    }

    @Override
    public void writeString(String theValue) throws java.io.IOException {
        mData.writeString(theValue);
    }

    @Override
    public void writeBuffer(long[] theData, int theOffset, int theLength) throws java.io.IOException {
        // Forwards the long buffer unchanged; the units of theOffset and theLength are those of
        // the reader-writer's writeBuffer.
        mData.writeBuffer(theData, theOffset, theLength);
    }
}
