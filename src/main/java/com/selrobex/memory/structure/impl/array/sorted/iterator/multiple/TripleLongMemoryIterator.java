package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * Iterates over the elements of three longs held in memory, in the order they are there.
 */
public final class TripleLongMemoryIterator extends BaseMultipleLongMemoryIterator implements TripleLongTapeIterator {

    public TripleLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        super(theMemoryInputIterator, 3);
    }
}
