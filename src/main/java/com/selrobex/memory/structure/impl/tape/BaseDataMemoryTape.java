/*
 * Holds what every memory tape needs: the area its addresses live in, the memory context and the
 * chain factory. All three are fixed at construction and exposed through getters, and the tape is
 * empty exactly when its area is.
 */
package com.selrobex.memory.structure.impl.tape;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;

/**
 * A tape over an area of memory (the addresses of a collection's elements).
 *
 * @param <D> the area type
 */
public abstract class BaseDataMemoryTape<D extends DataArea> {

    protected final D mTapeArea;
    protected final MemoryContext mMemoryContext;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;

    protected BaseDataMemoryTape(D theDataArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory) {
        mTapeArea = theDataArea;
        mMemoryContext = theMemoryContext;
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;
    }

    /**
     * @return true while the area holds no block
     */
    public boolean isEmpty() {
        return mTapeArea.isEmpty();
    }

    public D getTapeArea() {
        return mTapeArea;
    }

    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    public MemoryBlockChainFactory getMemoryBlockChainFactory() {
        return mMemoryBlockChainFactory;
    }

    /**
     * Does nothing here and leaves the area undisposed; subclasses that own resources override it.
     */
    public void dispose() {
    }
}
