/*
 * Wraps one block chain as a data area. The chain is created once from the factory, and every
 * query, iteration and disposal goes straight to it. So whoever holds the area and whoever calls
 * get() work on the same chain.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.structure.DataArea;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An area of memory made of its own chain of blocks.
 */
public abstract class BaseBlockArea implements DataArea {

    protected final MemoryBlockChain mMemoryBlockChain;

    protected BaseBlockArea(MemoryBlockChainFactory theMemoryBlockChainFactory) {
        // Each area asks the factory for its chain once, at construction, and the field never
        // changes after that.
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
     * Iterates over the blocks of the chain.
     */
    @Override
    public Iterator<MemoryBlock> iterator() {
        return new Iterator<MemoryBlock>() {
            private int mIndex;

            @Override
            public boolean hasNext() {
                // The size is read on every call, so blocks appended while iterating are still
                // visited; with 3 blocks, indices 0, 1 and 2 are returned and a fourth next
                // throws.
                return mIndex < mMemoryBlockChain.size();
            }

            @Override
            public MemoryBlock next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return mMemoryBlockChain.get(mIndex++);
            }
        };
    }

    /**
     * Gives the blocks back to the pool and deletes the spill file.
     */
    @Override
    public void dispose() {
        mMemoryBlockChain.dispose();
    }
}
