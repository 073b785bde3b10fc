/*
 * Reads elements of two longs, 16 bytes each, from a tape area through the base class, which reads
 * element n at byte n times 16.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.memoryblock.MemoryContext;

/**
 * The single input of the elements of two longs held in memory by a tape area.
 */
public final class DoubleLongInputIterator extends BaseMultipleLongInputIterator {

    public DoubleLongInputIterator(MemoryBlocksDataArea theTapeArea, MemoryContext theMemoryContext) {
        super(theTapeArea, 2);
    }
}
