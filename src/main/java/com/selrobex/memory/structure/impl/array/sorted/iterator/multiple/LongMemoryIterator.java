/*
 * Reads elements of one long from input 0 of the given iterator, in that input's order, through
 * the shared memory iterator base.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * Iterates over the elements of one long held in memory, in the order they are there.
 */
public final class LongMemoryIterator extends BaseMultipleLongMemoryIterator implements LongTapeIterator {

    public LongMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        super(theMemoryInputIterator, 1);
    }
}
