/*
 * Gives element-input reads over a fixed range of one memory block: positions are offsets from
 * mOffset, and the length is set by init, not read from the block.
 */
package com.selrobex.memory.structure.input.impl;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;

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
        // Translates an element position to a block offset; the bounds against mLength are checked
        // by the base class before any copy.
        mMemoryBlock.copyToByteArray(mOffset + thePosition, theData, theOffset, theLength);
    }

    @Override
    public void dispose() {
        super.dispose();
        mMemoryBlock = null;
    }

    /**
     * @return the element's offset in its block
     */
    @Override
    public long address() {
        return mOffset;
    }

    @Override
    public <T extends TapeElementInput> T cloneInput(TapeElementInputFactory<T> theTapeElementInputFactory) {
        // The length is narrowed back to int, which is lossless because init took it as an int.
        return theTapeElementInputFactory.createMemoryInput(mMemoryBlock, mOffset, (int) mLength);
    }
}
