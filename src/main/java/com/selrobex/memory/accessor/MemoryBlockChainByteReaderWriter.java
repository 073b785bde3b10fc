package com.selrobex.memory.accessor;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;

/**
 * Reads and writes the blocks of a chain as one byte range, from a movable position. Multi-byte
 * values use the system byte order, the order of the blocks.
 */
public interface MemoryBlockChainByteReaderWriter extends ByteReader, ByteWriter {

    @Override
    long getPosition();

    @Override
    void setPosition(long thePosition);

    @Override
    byte readByte();

    @Override
    long readLong();

    @Override
    int readInt();

    @Override
    int read(byte[] theData, int theOffset, int theLength);

    @Override
    void write(byte[] theData, int theOffset, int theLength);

    @Override
    void writeLong(long theValue);

    @Override
    void writeInt(int theValue);
}
