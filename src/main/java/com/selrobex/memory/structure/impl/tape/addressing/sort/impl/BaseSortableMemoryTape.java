/*
 * Keeps a tape's sorted-index state and runs the in-memory sort. A flag byte at offset 0 of the
 * first block's header marks a built memory index. A disk index counts as built when a spilled
 * file exists and no elements remain in memory. buildMemorySortedIndex wraps
 * sortMemoryBlocksDataTogether in tracker start and done events. The sort returns early on an
 * empty tape or a set flag; otherwise it sorts with the subclass's sorter over the tape accessor
 * and then sets the flag.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.accessor.MemoryAccessor;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.tape.BaseDataMemoryTape;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemorySortableTape;
import com.selrobex.memory.structure.sort.sorters.quick.SlotBaseQuickSorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

abstract class BaseSortableMemoryTape<TQ extends SlotBaseQuickSorter<MemoryBlockChainByteReaderWriter>, D extends DataArea>
    extends BaseDataMemoryTape<D>
    implements MemorySortableTape<D> {

    /**
     * Volatile, so each write, which in this class always stores true, publishes the header and
     * spill-file changes made before it to threads that then read it in the built checks.
     */
    protected volatile boolean mBarrier = true;

    /**
     * Field initializers run after the superclass constructor, so mTapeArea and mMemoryContext are
     * already set when this accessor is created.
     */
    protected final MemoryBlockChainByteReaderWriterImpl mDataMemoryBlockChainAccessor = new MemoryBlockChainByteReaderWriterImpl(mTapeArea, mMemoryContext);

    protected BaseSortableMemoryTape(D theDataArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory) {
        super(theDataArea, theMemoryContext, theMemoryBlockChainFactory);
    }

    protected abstract TQ getTogetherQuickSorter();

    protected abstract long getMemoryElementsCount();

    protected MemoryAccessor getHeaderMemoryAccessor() {
        // Callers must make sure the tape area is not empty, because this reads block 0.
        return mTapeArea.get().get(0).getHeader();
    }

    @Override
    public void buildMemorySortedIndex(OperationTracker theOperationTracker) {
        try {
            theOperationTracker.onStart(OperationType.SORTING);
            sortMemoryBlocksDataTogether(theOperationTracker);
        } finally {
            mBarrier = true;
            theOperationTracker.onDone(OperationType.SORTING);
        }
    }

    @Override
    public boolean isDiskIndexBuilt() {
        return mBarrier
            &&
            mTapeArea.get().getSpilledFile()!=null
            && mTapeArea.get().getMemoryElementsCount() == 0;
    }

    @Override
    public void disposeMemoryIndex() {
        // Only the flag byte is cleared; the sorted entries stay as they are in the blocks.
        unsetMemoryIndexByte(mTapeArea.get().get(0));
        mBarrier = true;
    }

    @Override
    public void disposeDiskIndex() {
        SpillingUtil.deleteFile(mTapeArea.get().getSpilledFile());
        // Clearing the reference makes isDiskIndexBuilt report false from now on.
        mTapeArea.get().setSpilledFile(null);
        mBarrier = true;
    }

    @Override
    public void setMemoryIndexByte() {
        final MemoryAccessor aByteMemoryAccessor = getHeaderMemoryAccessor();
        aByteMemoryAccessor.putByte(0, Utilities.toByte(true));
        mBarrier = true;
    }

    @Override
    public void unsetMemoryIndexByte(MemoryBlock theMemoryBlock) {
        final MemoryAccessor aByteMemoryAccessor = theMemoryBlock.getHeader();
        aByteMemoryAccessor.putByte(0, Utilities.toByte(false));
        mBarrier = true;
    }

    @Override
    public boolean isMemoryIndexBuilt() {
        // The isEmpty check short-circuits before the header read, so an empty area reports false
        // instead of reading block 0.
        return mBarrier && !mTapeArea.isEmpty() && getHeaderMemoryAccessor().getByte(0) == Utilities.toByte(true);
    }

    @Override
    public void checkIndex() {
        // A built memory index and a built disk index are each checked separately and discarded.
        if (mBarrier && isMemoryIndexBuilt()) {
            disposeMemoryIndex();
        }
        if (isDiskIndexBuilt()) {
            disposeDiskIndex();
        }
    }

    @Override
    public void sortMemoryBlocksDataTogether(OperationTracker theOperationTracker) {
        if (isEmpty()) {
            return;
        }
        if (!isMemoryIndexBuilt()) {
            final long aMemoryElementsCount = getMemoryElementsCount();
            // With a zero count the flag stays unset, so the next call checks and tries again.
            if (aMemoryElementsCount > 0) {
                TQ theQuickSorter = getTogetherQuickSorter();
                theQuickSorter.gotoSource(mDataMemoryBlockChainAccessor, theOperationTracker);
                theQuickSorter.sort(0, aMemoryElementsCount);
                setMemoryIndexByte();
            }
            mBarrier = true;
        }
    }

    @Override
    public void dispose() {
        AutoCloser.close(Disposables.asCloseable(getTogetherQuickSorter()));
    }

    @Override
    public void markDiskIndexBuilt() {
        // Only the barrier is written; the disk state itself comes from the spilled file and the
        // memory count checked in isDiskIndexBuilt.
        mBarrier = true;
    }
}
