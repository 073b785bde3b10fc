/*
 * Serves the sorted slots of the in-memory elements through the tape accessor, counting one slot
 * for each element the data chain holds in memory.
 */
package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;

import java.util.function.Supplier;

/**
 * The index of a sorted array held in memory: its sorted address slots, one per element in memory.
 */
public final class MemoryIndex implements BinaryIndex {

    private final MemoryBlockChainByteReaderWriter mTapeAccessor;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    public MemoryIndex(MemoryBlockChainByteReaderWriter theTapeAccessor, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        mTapeAccessor = theTapeAccessor;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    @Override
    public void open() {
        // Rewinds to the first slot, so each open reads the index from its start.
        mTapeAccessor.setPosition(0);
    }

    @Override
    public long slotsCount() {
        // The chain is fetched on every call, so the count includes elements appended since the
        // last call.
        return mDataMemoryBlockChainSupplier.get().getMemoryElementsCount();
    }

    @Override
    public ByteReader getSource() {
        return mTapeAccessor;
    }

    /**
     * Nothing is released; the accessor and the chain are left as they are.
     */
    @Override
    public void close() {
    }
}
