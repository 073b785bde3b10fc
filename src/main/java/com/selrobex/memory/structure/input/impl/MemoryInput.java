/*
 * Reads an element stored in a block chain as a long length followed by the data, where either
 * part may cross block boundaries. init turns the given block index and offset into a chain
 * address and decodes the length there. It then records the address of the first data byte. Every
 * copy walks the chain from that address, block by block. address() and cloneInput turn the start
 * back into the length's address, so a clone rereads the length.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.util.Utilities;

/**
 * An element input over an element of a block chain: a long length, then the bytes, both of which
 * may straddle blocks.
 */
public final class MemoryInput extends BaseTapeElementInput {

    private final int mBlockSize;
    private final int mBlockSizeMask;
    private final int mBlockSizeBitPosition;
    private final byte[] mLengthBuffer = new byte[Long.BYTES];
    private DefaultMemoryBlockChain mChain;
    /**
     * The chain address of the element's first byte.
     */
    private long mStart;

    /**
     * The block geometry is cached from the memory context, so the chain passed to init must use
     * the same block size.
     */
    public MemoryInput(MemoryContext theMemoryContext) {
        mBlockSize = theMemoryContext.getBlockSize();
        mBlockSizeMask = theMemoryContext.getBlockSizeMask();
        mBlockSizeBitPosition = theMemoryContext.getBlockSizeBitPosition();
    }

    public void init(DefaultMemoryBlockChain theChain, int theDataBlockOffset, int theDataBlockIndex) {
        mChain = theChain;
        final long aAddress = Utilities.calculateAddress(theDataBlockIndex, theDataBlockOffset, mBlockSizeBitPosition);
        // The eight length bytes are copied through copyFromChain, not read from one block,
        // because they may start near a block's end and continue into the next.
        copyFromChain(aAddress, mLengthBuffer, 0, Long.BYTES);
        mLength = ByteOrderUtil.readLong(ByteAccessor.BYTE_ARRAY_BYTE_ACCESSOR, mLengthBuffer, 0, ByteOrderUtil.IS_SYSTEM_BIG_ENDIAN);
        // Data positions count from just after the length, so position 0 is the element's first
        // data byte.
        mStart = aAddress + Long.BYTES;
        mPosition = 0;
    }

    private void copyFromChain(long theAddress, byte[] theData, int theOffset, int theLength) {
        long aAddress = theAddress;
        int aCopied = 0;
        while (aCopied < theLength) {
            final int aOffset = Utilities.getOffset(aAddress, mBlockSizeMask);
            // Copies no more than what is left in the current block from aOffset. With a 4096-byte
            // block, aOffset 4092 and 8 bytes wanted, 4 bytes come from this block; the address
            // then moves to offset 0 of the next block for the other 4.
            final int aCount = Math.min(theLength - aCopied, mBlockSize - aOffset);
            mChain.get(Utilities.getIndex(aAddress, mBlockSizeBitPosition)).copyToByteArray(aOffset, theData, theOffset + aCopied, aCount);
            aCopied += aCount;
            aAddress += aCount;
        }
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        copyFromChain(mStart + thePosition, theData, theOffset, theLength);
    }

    @Override
    public void dispose() {
        super.dispose();
        mChain = null;
    }

    /**
     * @return the chain address of the element's length
     */
    @Override
    public long address() {
        // Undoes the eight-byte step taken in init, giving the address of the length field that
        // init started from.
        return mStart - Long.BYTES;
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // Splits the length's address back into block offset and block index, the arguments init
        // and createMemoryInput take, so the clone decodes the same length and data.
        final long aAddress = address();
        return theTapeElementInputFactory.createMemoryInput(mChain, Utilities.getOffset(aAddress, mBlockSizeMask),
                                                            Utilities.getIndex(aAddress, mBlockSizeBitPosition));
    }
}
