/*
 * Reads elements of four longs from input 0 of the given iterator, in that input's order, through
 * the shared memory iterator base.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * Iterates over the elements of four longs held in memory, in the order they are there.
 */
public final class QuadLongMemoryIterator extends BaseMultipleLongMemoryIterator implements QuadLongTapeIterator {

    public QuadLongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        super(theMemoryInputIterator, 4);
    }
}
