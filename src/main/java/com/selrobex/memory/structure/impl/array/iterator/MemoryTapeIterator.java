/*
 * Walks the elements an array keeps in memory: each is a length long followed by its bytes, which
 * are copied block by block out of the data area's chain into a reader that is reused. restart
 * puts the walk back at address 0 and element 0. readNext fetches one element and moves both
 * forward. current always hands out the same reader, which holds the element readNext read last.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.util.Utilities;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Iterates over the elements an array holds in memory: from address 0 of its data area, each a
 * long length followed by the bytes.
 */
public final class MemoryTapeIterator extends BaseArrayTapeIterator {

    private final MemoryContext mMemoryContext;
    private final MemoryBlocksDataArea mDataArea;
    private final ElementReader mReader = new ElementReader();
    /**
     * Byte address in the data area of the next element's length long; it grows by 8 plus the
     * element's length for each element read.
     */
    private long mAddress;
    private long mIndex;

    public MemoryTapeIterator(MemoryContext theMemoryContext, MemoryBlocksDataArea theDataArea, AtomicInteger theIteratorCounter) {
        super(theIteratorCounter);
        mMemoryContext = theMemoryContext;
        mDataArea = theDataArea;
    }

    @Override
    protected void restart() {
        mAddress = 0;
        mIndex = 0;
    }

    @Override
    protected boolean readNext() {
        final MemoryBlockChain aChain = mDataArea.get();
        // The chain is fetched on every call, and the walk stops after as many elements as the
        // chain counts in memory rather than at the end of the written bytes.
        if (mIndex >= aChain.getMemoryElementsCount()) {
            return false;
        }
        final int aLength = (int) mDataArea.readLong(mAddress);
        mAddress += Long.BYTES;
        final byte[] aBytes = mReader.prepare(aLength);
        int aCopied = 0;
        // Copies in chunks that never cross a block end: with a block size of 1024 and an offset
        // of 1020, a 10-byte element takes min(10, 1024 - 1020) = 4 bytes here, and the other 6 on
        // the next pass.
        while (aCopied < aLength) {
            final int aIndex = Utilities.getIndex(mAddress, mMemoryContext.getBlockSizeBitPosition());
            final int aOffset = Utilities.getOffset(mAddress, mMemoryContext.getBlockSizeMask());
            final int aCount = Math.min(aLength - aCopied, mMemoryContext.getBlockSize() - aOffset);
            aChain.get(aIndex).copyToByteArray(aOffset, aBytes, aCopied, aCount);
            aCopied += aCount;
            mAddress += aCount;
        }
        mIndex++;
        return true;
    }

    @Override
    protected TapeElementInput current() {
        return mReader;
    }
}
