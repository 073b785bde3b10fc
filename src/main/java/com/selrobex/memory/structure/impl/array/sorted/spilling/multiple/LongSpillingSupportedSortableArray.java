package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;

/**
 * A sorted array of elements of one long that spills to disk: elements are added to its sortable
 * memory tape; when that has no room the array spills its memory, and an element that still gets
 * no room is spilled on its own.
 */
public interface LongSpillingSupportedSortableArray extends Disposable {

    /**
     * Merges one element into the spill file, leaving the memory as it is.
     */
    void spillLong(long theLongValue);

    /**
     * Sorts the memory and merges it into the spill file, emptying the memory.
     */
    void spillTapeToTheDisk();

    /**
     * @return the shared iterator over all elements in sorted order, reset to the first one
     */
    LongTapeIterator getTapeIterator();

    /**
     * @return a new iterator over all elements in sorted order
     */
    LongTapeIterator createTapeIterator();

    /**
     * @return the shared iterator over the elements held in memory, in the order they are there
     */
    LongTapeIterator getMemoryTapeIterator();

    /**
     * @return the shared skipping iterator over all elements in sorted order, reset to the first one
     */
    LongSkippingIterator getSkippingTapeIterator();

    /**
     * @return a new skipping iterator over all elements in sorted order
     */
    LongSkippingIterator createSkippingTapeIterator();
}
