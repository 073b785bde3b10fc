/*
 * Reads elements of two longs from input 0 of the given iterator, in that input's order, through
 * the shared memory iterator base.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * Iterates over the elements of two longs held in memory, in the order they are there.
 */
public final class DoubleLongMemoryIterator extends BaseMultipleLongMemoryIterator implements DoubleLongTapeIterator {

    public DoubleLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        super(theMemoryInputIterator, 2);
    }
}
