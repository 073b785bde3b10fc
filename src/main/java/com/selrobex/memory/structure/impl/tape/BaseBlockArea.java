package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;

/**
 * An area of memory made of its own chain of blocks.
 */
public abstract class BaseBlockArea {

    protected final MemoryBlockChain mMemoryBlockChain;

    protected BaseBlockArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mMemoryBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
    }

    public MemoryBlockChain get() {
        return mMemoryBlockChain;
    }

    /**
     * @return true while the area holds no block
     */
    public boolean isEmpty() {
        return mMemoryBlockChain.isEmpty();
    }

    /**
     * Gives the blocks back to the pool and deletes the spill file.
     */
    public void dispose() {
        mMemoryBlockChain.dispose();
    }
}
