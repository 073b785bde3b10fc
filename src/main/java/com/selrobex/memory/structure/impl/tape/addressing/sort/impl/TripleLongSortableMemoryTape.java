/*
 * Elements of three longs, sorted in place; the sort order chooses the order in which the longs
 * are compared.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;

/**
 * The sortable memory of a sorted array of elements of three longs.
 */
public final class TripleLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape {

    public TripleLongSortableMemoryTape(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                        SortOrder theDirection, TripleLongSortOrder theSortOrder) {
        // A null sort order defaults to ABC; the three arguments of add are fields 0 to 2.
        super(theTapeArea, theMemoryContext, theMemoryBlockChainFactory, 3, theDirection, (theSortOrder == null ? TripleLongSortOrder.ABC : theSortOrder).getFieldOrder());
    }

    /**
     * Adds an element to the memory.
     *
     * @return false if the memory budget has no room for it: the array is then spilled (or the
     * element spilled on its own)
     */
    public boolean add(long theLongValue, long theLongValue1, long theLongValue2) {
        // Room for all 24 bytes is checked before any write, so a failure writes nothing.
        if (!reserveElement()) {
            return false;
        }
        // Written in argument order, so theLongValue is field 0 and theLongValue2 is field 2.
        mTapeArea.appendLong(theLongValue);
        mTapeArea.appendLong(theLongValue1);
        mTapeArea.appendLong(theLongValue2);
        // Counted only once all three longs are in.
        onElementAdded();
        return true;
    }
}
