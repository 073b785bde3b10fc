package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * An element input over a range of one memory block.
 */
public final class MemoryBlockInput extends BaseTapeElementInput {

    private MemoryBlock mMemoryBlock;
    private int mOffset;

    public void init(MemoryBlock theMemoryBlock, int theOffset, int theLength) {
        mMemoryBlock = theMemoryBlock;
        mOffset = theOffset;
        mLength = theLength;
        mPosition = 0;
    }

    @Override
    protected void copy(long thePosition, byte[] theData, int theOffset, int theLength) {
        mMemoryBlock.copyToByteArray(mOffset + thePosition, theData, theOffset, theLength);
    }

    @Override
    public void dispose() {
        super.dispose();
        mMemoryBlock = null;
    }
}
