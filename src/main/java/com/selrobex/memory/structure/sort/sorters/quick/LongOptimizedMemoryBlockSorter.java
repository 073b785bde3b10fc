/*
 * Applies the long-ordered slot sort to a single memory block. The pivot, comparison and
 * tie-breaking logic all come from ConventionalLongOptimizedBaseSorter. This class only supplies
 * an accessor that reads and swaps slots directly in a MemoryBlock.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.MemoryBlockAccessor;
import com.selrobex.memory.structure.sort.sorters.quick.accessor.SourceAccessor;

import java.util.function.Supplier;

/**
 * A long-optimized sorter of the index slots of a single memory block.
 */
public final class LongOptimizedMemoryBlockSorter extends ConventionalLongOptimizedBaseSorter<MemoryBlock> {

    public LongOptimizedMemoryBlockSorter(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                          MemoryBlockChainFactory theMemoryBlockChainFactory, SortOrder theOrder, LongComparator theComparator) {
        super(theMemoryContext, theDataMemoryBlockChainSupplier, theMemoryBlockChainFactory, theOrder, theComparator);
    }

    @Override
    protected SourceAccessor<MemoryBlock> createAccessor() {
        // Makes a new accessor on each call; its two swap buffers take slotSize() bytes each.
        return new MemoryBlockAccessor(slotSize());
    }
}
