/*
 * Reads elements of three longs, 24 bytes each, from a tape area through the base class, which
 * reads element n at byte n times 24.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.memoryblock.MemoryContext;

/**
 * The single input of the elements of three longs held in memory by a tape area.
 */
public final class TripleLongInputIterator extends BaseMultipleLongInputIterator {

    public TripleLongInputIterator(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext) {
        super(theTapeArea, 3);
    }
}
