package com.selrobex.memory.structure;

import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

/**
 * An area of memory made of a chain of blocks.
 */
public interface DataArea extends Supplier<MemoryBlockChain> {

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
    void dispose();
}
