/*
 * Holds bytes in a chain of memory blocks and exposes them as a positioned byte reader, with int
 * writes going through the same accessor and its position. Blocks are added one at a time, either
 * acquired through the chain or handed in from outside, and dispose releases the chain.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling.impl;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.io.impl.AbstractByteReader;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;

/**
 * Blocks holding a copy of part of a spilled index, written and read from a position.
 */
public final class MemoryIndex extends AbstractByteReader implements Disposable {

    private final DefaultMemoryBlockChain mChain;
    private final MemoryBlockChainByteReaderWriterImpl mAccessor;
    private final int mBlockSize;

    public MemoryIndex(MemoryBlockChainFactory theMemoryBlockChainFactory, MemoryContext theMemoryContext) {
        mChain = theMemoryBlockChainFactory.createMemoryBlockChain();
        // The accessor takes a supplier of the chain, which here always returns this instance's
        // chain.
        mAccessor = new MemoryBlockChainByteReaderWriterImpl(() -> mChain, theMemoryContext);
        mBlockSize = theMemoryContext.getBlockSize();
    }

    /**
     * Moves back to the start; the blocks stay.
     */
    public void reset() {
        // Only the position moves; the written data and the blocks are kept, so reading starts
        // again from byte 0.
        mAccessor.setPosition(0);
    }

    /**
     * @return the number of blocks
     */
    public int size() {
        return mChain.size();
    }

    /**
     * Takes one more block.
     *
     * @return false when no memory is left
     */
    public boolean obtainNext() {
        // The result comes from the chain; false means no block was obtained.
        return mChain.acquireNext();
    }

    /**
     * Takes a block from elsewhere.
     */
    public void add(MemoryBlock theMemoryBlock) {
        mChain.add(theMemoryBlock);
    }

    public void writeInt(int theValue) {
        mAccessor.writeInt(theValue);
    }

    @Override
    public long length() {
        // The length is the capacity of all blocks, not the number of bytes written: 3 blocks of
        // 4096 bytes give 12288.
        return (long) mChain.size() * mBlockSize;
    }

    @Override
    public long getPosition() {
        return mAccessor.getPosition();
    }

    @Override
    public void setPosition(long thePosition) {
        mAccessor.setPosition(thePosition);
    }

    @Override
    public byte readByte() {
        return mAccessor.readByte();
    }

    @Override
    public int readInt() {
        return mAccessor.readInt();
    }

    @Override
    public long readLong() {
        return mAccessor.readLong();
    }

    @Override
    public void dispose() {
        mChain.dispose();
    }
}
