package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Sorts 16-byte index slots (the element's place, then at offset 8 the long it is sorted by) by
 * that long.
 *
 * @param <S> the source type
 */
public abstract class ConventionalLongOptimizedBaseSorter<S> extends BasePower2SlotSorter<S> {

    private static final int SLOT_SIZE = 16;
    private static final int SLOT_BIT_POSITION = 4;

    protected final MemoryContext mMemoryContext;
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    private final LongComparator mComparator;
    private long mPivot;

    protected ConventionalLongOptimizedBaseSorter(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                                  MemoryBlockChainFactory theMemoryBlockChainFactory, SortOrder theOrder, LongComparator theComparator) {
        super(SLOT_SIZE, SLOT_BIT_POSITION, theOrder);
        mMemoryContext = theMemoryContext;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;
        mComparator = Utilities.getComparator(theComparator);
    }

    private long valueOf(long theIndex) {
        return mSourceAccessor.readLong(addressOfIndex(theIndex) + Long.BYTES);
    }

    @Override
    protected void readCurrent(long theIndex) {
        mPivot = valueOf(theIndex);
    }

    @Override
    protected int compare(long theIndex) {
        return mComparator.compare(valueOf(theIndex), mPivot);
    }
}
