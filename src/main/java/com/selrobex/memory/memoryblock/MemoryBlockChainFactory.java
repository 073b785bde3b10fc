/*
 * Binds one memory context and one operation tracker once, so every chain a structure creates
 * through createMemoryBlockChain shares them. context() gives the same context to callers that
 * hold only the factory.
 */
package com.selrobex.memory.memoryblock;

import com.selrobex.memory.structure.OperationTracker;

/**
 * Creates the block chains of one structure: all take their blocks from the context's pool and
 * report them to the structure's tracker.
 */
public final class MemoryBlockChainFactory {

    private final MemoryContext mMemoryContext;
    private final OperationTracker mOperationTracker;

    public MemoryBlockChainFactory(MemoryContext theMemoryContext, OperationTracker theOperationTracker) {
        mMemoryContext = theMemoryContext;
        mOperationTracker = theOperationTracker;
    }

    public DefaultMemoryBlockChain createMemoryBlockChain() {
        return new DefaultMemoryBlockChain(mMemoryContext, mOperationTracker);
    }

    public MemoryContext context() {
        return mMemoryContext;
    }
}
