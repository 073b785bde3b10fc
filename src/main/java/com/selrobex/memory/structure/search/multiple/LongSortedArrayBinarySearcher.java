package com.selrobex.memory.structure.search.multiple;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;

/**
 * Searches the slots of a sorted array's index for a long value.
 */
public interface LongSortedArrayBinarySearcher extends Disposable {

    /**
     * Searches the given, open index from now on.
     */
    void init(BinaryIndex theBinaryIndex);

    /**
     * @return the first slot from theFromSlot on whose value does not come before theValue, as
     * {@link com.selrobex.memory.structure.search.SearchUtils#binarySearch} returns it
     */
    long search(long theFromSlot, long theValue, long theSlotsCount, boolean theExactMatch);
}
