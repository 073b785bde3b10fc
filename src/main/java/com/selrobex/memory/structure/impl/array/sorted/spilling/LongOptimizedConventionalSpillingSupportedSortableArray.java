/*
 * Declares how a long-keyed sorted array is driven once it can spill. The caller sets the offset
 * of the sort key, moves elements from memory or one at a time into the spill file, then reads
 * them back in order. It can read through a shared iterator or a new one, plainly or skipping.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.TapeIterator;

/**
 * The spilling part of a long-optimized sorted array: it keeps the spill file sorted and gives the
 * sorted and skipping iterators.
 */
public interface LongOptimizedConventionalSpillingSupportedSortableArray {

    /**
     * Sets the offset, in the element's bytes, of the long the elements are sorted by.
     */
    void setComparableLongOffset(long theOffset);

    /**
     * Sorts the elements held in memory and merges them into the spill file.
     */
    void spillTapeToTheDisk();

    /**
     * Merges one element, given as a reader of its bytes, into the spill file.
     */
    void spillBlob(ByteReader theDataReader);

    /**
     * Merges one element, the bytes the factory's writer writes for theObject, into the spill file.
     */
    <T> void spillBlob(T theObject, ObjectWriterFactory<T> theFactory);

    /**
     * @return the shared iterator over all elements in order
     */
    TapeIterator getTapeIterator();

    /**
     * @return a new iterator over all elements in order
     */
    TapeIterator createTapeIterator();

    /**
     * Skipping counterpart of getTapeIterator: one iterator reused across calls, while
     * createSkippingTapeIterator gives a separate one.
     */
    CollectionIterator getSkippingTapeIterator();

    CollectionIterator createSkippingTapeIterator();

    void dispose();
}
