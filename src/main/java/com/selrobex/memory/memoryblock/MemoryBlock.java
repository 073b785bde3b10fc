/*
 * Declares the block type the pool hands out. A block has data accessors addressed by offset, a
 * separate header accessor, and two bulk copies that fill it from a reader or from another block.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryAccessor;

/**
 * A fixed-size block of memory taken from a {@link MemoryBlockPool}. Addresses are offsets inside
 * the block. Each block also carries a small header (five longs) that the structures use for their
 * own flags and links.
 */
public interface MemoryBlock extends MemoryAccessor {

    /**
     * Size of the header in bytes: five longs.
     */
    int HEADER_SIZE = 5 * Long.BYTES;

    /**
     * @return the bytes a block of theBlockSize data bytes takes, its header included
     */
    static long computeTotalBlockSize(int theBlockSize) {
        // The value is widened to long before the add. For the default 32768-byte block the total
        // is 32768 + 40 = 32808.
        return (long) theBlockSize + HEADER_SIZE;
    }

    int getBlockSize();

    /**
     * @return the bytes the block takes, its header included
     */
    default long getTotalBlockSize() {
        return computeTotalBlockSize(getBlockSize());
    }

    /**
     * The header has its own addresses, 0 to HEADER_SIZE - 1, kept apart from the data offsets.
     */
    MemoryAccessor getHeader();

    /**
     * Reads theLength bytes from the reader's current position into the block at theOffset; an
     * IOException of the reader is rethrown unchecked.
     */
    void copyFromReader(ByteReader theReader, int theOffset, int theLength);

    /**
     * Copies theLength bytes at theSrcOffset of theSource to theDstOffset of this block.
     */
    void copyFromMemoryBlock(MemoryBlock theSource, int theSrcOffset, int theDstOffset, int theLength);
}
