package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.structure.DataArea;

/**
 * An area of memory made of its own chain of blocks.
 */
public abstract class BaseBlockArea implements DataArea {

    protected final MemoryBlockChain mMemoryBlockChain;

    protected BaseBlockArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mMemoryBlockChain = theMemoryBlockChainFactory.createMemoryBlockChain();
    }

    @Override
    public MemoryBlockChain get() {
        return mMemoryBlockChain;
    }

    /**
     * @return true while the area holds no block
     */
    @Override
    public boolean isEmpty() {
        return mMemoryBlockChain.isEmpty();
    }

    /**
     * Gives the blocks back to the pool and deletes the spill file.
     */
    @Override
    public void dispose() {
        mMemoryBlockChain.dispose();
    }
}
