/*
 * Links the shared sortable-tape base to a data area. The tape's own area holds address slots,
 * while element counts and spill state are read from the data chain. Subclasses provide the sorter
 * for one block of slots and log2 of the slot size.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.ConventionalMemorySortableTape;
import com.selrobex.memory.structure.sort.sorters.quick.SlotBaseQuickSorter;

import java.util.function.Supplier;

/**
 * A sortable address tape over a data area: one slot per element held in memory.
 *
 * @param <Q>  the sorter of a single block of slots
 * @param <TQ> the sorter of all the slots together
 * @param <C>  the comparator type
 */
abstract class BaseConventionalSortableMemoryTape<Q, TQ extends SlotBaseQuickSorter<MemoryBlockChainByteReaderWriter>, C>
        extends BaseSortableMemoryTape<TQ, MemoryBlockAddressArea>
        implements ConventionalMemorySortableTape<C> {

    /**
     * Asked on every call, so the tape itself holds no data chain.
     */
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;

    protected BaseConventionalSortableMemoryTape(MemoryBlockAddressArea theMemoryBlockAddressArea, MemoryContext theMemoryContext,
                                                 MemoryBlockChainFactory theMemoryBlockChainFactory,
                                                 Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        super(theMemoryBlockAddressArea, theMemoryContext, theMemoryBlockChainFactory);
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
    }

    /**
     * Sorter for the slots of a single block.
     */
    protected abstract Q getQuickSorter();

    /**
     * @return log2 of the slot size
     */
    protected abstract int slotSizeBitPosition();

    @Override
    public Supplier<MemoryBlockChain> getDataMemoryBlockChainSupplier() {
        return mDataMemoryBlockChainSupplier;
    }

    @Override
    public long getMemoryElementsCount() {
        // One slot per element in memory, so the data chain's memory count is the slot count.
        return mDataMemoryBlockChainSupplier.get().getMemoryElementsCount();
    }

    /**
     * Once elements were spilled only the disk index covers them all; before, the memory index
     * does.
     */
    @Override
    public boolean isIndexBuilt() {
        // Once any byte is spilled, a built memory index alone returns false, as its slots cover
        // only the elements still in memory.
        return mDataMemoryBlockChainSupplier.get().getTotalSpilledBytes() > 0 ? isDiskIndexBuilt() : isMemoryIndexBuilt();
    }
}
