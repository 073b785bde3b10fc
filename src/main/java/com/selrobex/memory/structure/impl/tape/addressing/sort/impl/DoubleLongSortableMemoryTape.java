/*
 * Elements of two longs, sorted in place; the sort order chooses which long is compared first.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;

/**
 * The sortable memory of a sorted array of elements of two longs.
 */
public final class DoubleLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape {

    public DoubleLongSortableMemoryTape(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                        SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
        // A null sort order defaults to AB; its field order indexes the two longs as 0 and 1.
        super(theTapeArea, theMemoryContext, theMemoryBlockChainFactory, 2, theDirection, (theSortOrder == null ? DoubleLongSortOrder.AB : theSortOrder).getFieldOrder());
    }

    /**
     * Adds an element to the memory.
     *
     * @return false if the memory budget has no room for it: the array is then spilled (or the
     * element spilled on its own)
     */
    public boolean add(long theLongValue, long theLongValue1) {
        // Room is reserved before any long is written, so a false return leaves the area
        // unchanged.
        if (!reserveElement()) {
            return false;
        }
        // The first argument becomes field 0 and the second field 1, the positions the field order
        // refers to.
        mTapeArea.appendLong(theLongValue);
        mTapeArea.appendLong(theLongValue1);
        // Counted only after both longs are written.
        onElementAdded();
        return true;
    }
}
