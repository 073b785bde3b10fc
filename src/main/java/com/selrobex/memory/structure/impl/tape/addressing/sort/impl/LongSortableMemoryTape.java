/*
 * Elements of a single long, sorted in place in the given direction.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.SortOrder;

/**
 * The sortable memory of a sorted array of elements of one long.
 */
public final class LongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape {

    public LongSortableMemoryTape(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                  SortOrder theDirection) {
        // The single field 0 is the whole comparison key.
        super(theTapeArea, theMemoryContext, theMemoryBlockChainFactory, 1, theDirection, new int[] {0});
    }

    /**
     * Adds an element to the memory.
     *
     * @return false if the memory budget has no room for it: the array is then spilled (or the
     * element spilled on its own)
     */
    public boolean add(long theLongValue) {
        // Nothing is written when no room was reserved.
        if (!reserveElement()) {
            return false;
        }
        mTapeArea.appendLong(theLongValue);
        // The element is counted after its long is in the area.
        onElementAdded();
        return true;
    }
}
