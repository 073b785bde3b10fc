/*
 * Declares the sort and index life cycle of a tape. Slots are sorted in memory and the result is
 * flagged in a header byte; once data is spilled, the disk index is marked instead. The memory
 * context and block chain factory are exposed to callers.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;

/**
 * A tape of index slots that can be sorted in memory (the memory index, flagged in the header of
 * the area's first block) or has been written sorted to disk (the disk index, the area's spill
 * file).
 *
 * @param <D> the area type
 */
public interface MemorySortableTape<D extends DataArea> extends Disposable {

    /**
     * Sorts the slots in memory, reporting the sort to the tracker.
     */
    void buildMemorySortedIndex(OperationTracker theOperationTracker);

    /**
     * Sorts all elements in memory as one run; the multi-long tape returns at once when it is
     * empty or its memory index is already built.
     */
    void sortMemoryBlocksDataTogether(OperationTracker theOperationTracker);

    boolean isMemoryIndexBuilt();

    boolean isDiskIndexBuilt();

    void disposeMemoryIndex();

    void disposeDiskIndex();

    /**
     * Sets the memory-index flag in the header of the area's first block.
     */
    void setMemoryIndexByte();

    /**
     * Clears that flag in the header of the given block.
     */
    void unsetMemoryIndexByte(MemoryBlock theMemoryBlock);

    /**
     * Drops whichever index is built, as the elements changed.
     */
    void checkIndex();

    /**
     * Marks the spill file as the built disk index.
     */
    void markDiskIndexBuilt();

    /**
     * @return the area of the slots
     */
    D getTapeArea();

    MemoryContext getMemoryContext();

    MemoryBlockChainFactory getMemoryBlockChainFactory();
}
