/*
 * Combines the area's block chain with two addressings: a long address over the whole chain, and a
 * block index with an offset inside that block. Appends move the chain's position forward. The
 * addressed reads and writes work on bytes already in the chain. set swaps the chain that all of
 * these work on.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.io.IOException;

/**
 * Bytes kept in a data area's chain of blocks. Appends and ByteWriter writes go to the chain's
 * current position; reads and writes at an address (or a block index and offset) leave it alone.
 * Values may straddle blocks.
 */
public interface DataAreaAccessor extends DataArea, ByteWriter {

    /**
     * Appends the reader's length as a long, then all its bytes.
     */
    void appendBytes(ByteReader theReader) throws IOException;

    /**
     * Appends the length of what the factory's writer writes for theObject as a long, then those
     * bytes.
     */
    <T> void appendBytes(T theObject, ObjectWriterFactory<T> theFactory) throws IOException;

    void appendByte(byte theValue);

    /**
     * A long takes eight bytes, the same size as the length prefix that appendBytes writes.
     */
    void appendLong(long theValue);

    void appendChar(char theValue);

    byte readByte(long theAddress);

    /**
     * The block index and offset form suits callers that keep positions per block rather than as
     * one address.
     */
    byte readByte(int theBlockIndex, int theBlockOffset);

    /**
     * Overwrites one byte in place; unlike appendByte it neither moves nor extends the current
     * position.
     */
    void writeByte(long theAddress, byte theValue);

    void writeByte(int theBlockIndex, int theBlockOffset, byte theValue);

    /**
     * Reads the eight bytes starting at theAddress, as written by appendLong or writeLong.
     */
    long readLong(long theAddress);

    long readLong(int theBlockIndex, int theBlockOffset);

    void writeLong(long theAddress, long theValue);

    void writeLong(int theBlockIndex, int theBlockOffset, long theValue);

    /**
     * An int takes four bytes, so an int and a long written at the same address overlap.
     */
    int readInt(long theAddress);

    int readInt(int theBlockIndex, int theBlockOffset);

    void writeInt(long theAddress, int theValue);

    void writeInt(int theBlockIndex, int theBlockOffset, int theValue);

    /**
     * Copies theBytesCount bytes at theSourcePosition of the source area to theTargetPosition of
     * this one; overlapping ranges of one area are handled.
     */
    void copyMemory(long theSourcePosition, long theTargetPosition, long theBytesCount, DataAreaAccessor theSourceDataAreaAccessor);

    /**
     * Replaces the chain the accessor works on; later appends and addressed accesses go to
     * theMemoryBlockChain.
     */
    void set(MemoryBlockChain theMemoryBlockChain);
}
