/*
 * Block area that also offers a block count, indexed block lookup, and a way to free all blocks
 * while the chain itself stays usable.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;

/**
 * An area of fixed-size address slots (where elements of a data area are, and what they are
 * sorted or hashed by), kept in its own block chain.
 */
public final class MemoryBlockAddressArea extends BaseBlockArea {

    public MemoryBlockAddressArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theMemoryBlockChainFactory);
    }

    public int getMemoryBlocksCount() {
        return mMemoryBlockChain.size();
    }

    public MemoryBlock getMemoryBlock(int theIndex) {
        return mMemoryBlockChain.get(theIndex);
    }

    /**
     * Gives the blocks back to the pool but keeps the counters and the spill file.
     */
    public void disposeMemory() {
        // The count is zeroed first, then blocks are chopped until the chain is empty, and finally
        // the cursor is put back to block 0, offset 0.
        mMemoryBlockChain.setActualBlocksCount(0);
        while (!mMemoryBlockChain.isEmpty()) {
            mMemoryBlockChain.chop();
        }
        mMemoryBlockChain.setCurrentBlock(0);
        mMemoryBlockChain.setCurrentBlockOffset(0);
    }
}
