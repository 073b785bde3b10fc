/*
 * Reads elements of four longs, 32 bytes each, from a tape area through the base class, which
 * reads element n at byte n times 32.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.memoryblock.MemoryContext;

/**
 * The single input of the elements of four longs held in memory by a tape area.
 */
public final class QuadLongInputIterator extends BaseMultipleLongInputIterator {

    public QuadLongInputIterator(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext) {
        super(theTapeArea, 4);
    }
}
