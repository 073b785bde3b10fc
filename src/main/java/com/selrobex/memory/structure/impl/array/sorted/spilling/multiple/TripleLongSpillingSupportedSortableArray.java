package com.selrobex.memory.structure.impl.array.sorted.spilling.multiple;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;

/**
 * A sorted array of elements of three longs that spills to disk: elements are added to its sortable
 * memory tape; when that has no room the array spills its memory, and an element that still gets
 * no room is spilled on its own.
 */
public interface TripleLongSpillingSupportedSortableArray extends Disposable {

    /**
     * Merges one element into the spill file, leaving the memory as it is.
     */
    void spillLongs(long theLongValue, long theLongValue1, long theLongValue2);

    /**
     * Sorts the memory and merges it into the spill file, emptying the memory.
     */
    void spillTapeToTheDisk();

    /**
     * @return the shared iterator over all elements in sorted order, reset to the first one
     */
    TripleLongTapeIterator getTapeIterator();

    /**
     * @return a new iterator over all elements in sorted order
     */
    TripleLongTapeIterator createTapeIterator();

    /**
     * @return the shared iterator over the elements held in memory, in the order they are there
     */
    TripleLongTapeIterator getMemoryTapeIterator();

    /**
     * @return the shared skipping iterator over all elements in sorted order, reset to the first one
     */
    TripleLongSkippingIterator getSkippingTapeIterator();

    /**
     * @return a new skipping iterator over all elements in sorted order
     */
    TripleLongSkippingIterator createSkippingTapeIterator();
}
