package com.selrobex.memory.structure.sort;

import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.LongOptimizedSkippingIterator;

/**
 * A memory-managed array of byte elements kept sorted by a long read from each element at a fixed
 * offset. The tape iterators give the elements in that order.
 */
public interface LongOptimizedSortableArray extends Array {

    /**
     * Sets the offset, in the element's bytes, of the long the elements are sorted by.
     */
    void setComparableLongOffset(long theOffset);

    /**
     * @return the array's shared skipping iterator, reset to the first element
     */
    LongOptimizedSkippingIterator getSkippingTapeIterator();

    /**
     * @return a new skipping iterator, independent of the others
     */
    LongOptimizedSkippingIterator createSkippingTapeIterator();
}
