package com.selrobex.memory.structure;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

/**
 * An area of memory made of a chain of blocks, which iterates over its blocks.
 */
public interface DataArea extends Supplier<MemoryBlockChain>, Iterable<MemoryBlock>, Disposable {

    /**
     * @return the area's block chain
     */
    @Override
    MemoryBlockChain get();

    /**
     * @return true while the area holds no block
     */
    boolean isEmpty();

    /**
     * Gives the blocks back to the pool and deletes the spill file.
     */
    @Override
    void dispose();
}
