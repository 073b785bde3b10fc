/*
 * Elements of four longs, sorted in place; the sort order chooses the order in which the longs are
 * compared.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;

/**
 * The sortable memory of a sorted array of elements of four longs.
 */
public final class QuadLongSortableMemoryTape extends BaseMultipleLongSortableMemoryTape {

    public QuadLongSortableMemoryTape(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                      SortOrder theDirection, QuadLongSortOrder theSortOrder) {
        // A null sort order defaults to ABCD; the four arguments of add are fields 0 to 3.
        super(theTapeArea, theMemoryContext, theMemoryBlockChainFactory, 4, theDirection, (theSortOrder == null ? QuadLongSortOrder.ABCD : theSortOrder).getFieldOrder());
    }

    /**
     * Adds an element to the memory.
     *
     * @return false if the memory budget has no room for it: the array is then spilled (or the
     * element spilled on its own)
     */
    public boolean add(long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3) {
        // Room for all 32 bytes is checked before any write, so a failure writes nothing.
        if (!reserveElement()) {
            return false;
        }
        // Written in argument order, so theLongValue is field 0 and theLongValue3 is field 3.
        mTapeArea.appendLong(theLongValue);
        mTapeArea.appendLong(theLongValue1);
        mTapeArea.appendLong(theLongValue2);
        mTapeArea.appendLong(theLongValue3);
        // Counted only once all four longs are in.
        onElementAdded();
        return true;
    }
}
