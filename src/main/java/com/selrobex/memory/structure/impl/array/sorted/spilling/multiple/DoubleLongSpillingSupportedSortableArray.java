package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.DoubleLongTapeIterator;

/**
 * A sorted array of elements of two longs that spills to disk: elements are added to its sortable
 * memory tape; when that has no room the array spills its memory, and an element that still gets
 * no room is spilled on its own.
 */
public interface DoubleLongSpillingSupportedSortableArray extends Disposable {

    /**
     * Merges one element into the spill file, leaving the memory as it is.
     */
    void spillLongs(long theLongValue, long theLongValue1);

    /**
     * Sorts the memory and merges it into the spill file, emptying the memory.
     */
    void spillTapeToTheDisk();

    /**
     * @return the shared iterator over all elements in sorted order, reset to the first one
     */
    DoubleLongTapeIterator getTapeIterator();

    /**
     * @return a new iterator over all elements in sorted order
     */
    DoubleLongTapeIterator createTapeIterator();

    /**
     * @return the shared iterator over the elements held in memory, in the order they are there
     */
    DoubleLongTapeIterator getMemoryTapeIterator();

    /**
     * @return the shared skipping iterator over all elements in sorted order, reset to the first one
     */
    DoubleLongSkippingIterator getSkippingTapeIterator();

    /**
     * @return a new skipping iterator over all elements in sorted order
     */
    DoubleLongSkippingIterator createSkippingTapeIterator();
}
