package com.selrobex.memory.structure.input;

import com.selrobex.common.io.ByteReader;

/**
 * Reader of one element of a tape, wherever it lies (memory blocks, a spill file, a reader).
 * Reads past the element's end fail with an unchecked exception.
 */
public interface TapeElementInput extends ByteReader {

    @Override
    byte readByte();

    @Override
    long readLong();

    /**
     * @return the element's length in bytes
     */
    long getElementLength();
}
