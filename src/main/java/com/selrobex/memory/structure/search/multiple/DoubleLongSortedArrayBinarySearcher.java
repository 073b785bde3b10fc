package com.selrobex.memory.structure.search.multiple;

import com.selrobex.common.base.Disposable;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;

/**
 * Searches the slots of a sorted array's index for an element of two longs.
 */
public interface DoubleLongSortedArrayBinarySearcher extends Disposable {

    /**
     * Searches the given, open index from now on.
     */
    void init(BinaryIndex theBinaryIndex);

    /**
     * @return the first slot from theFromSlot on whose element does not come before the given one,
     * as {@link com.selrobex.memory.structure.search.SearchUtils#binarySearch} returns it
     */
    long search(long theFromSlot, long theLongValue, long theLongValue1, long theSlotsCount, boolean theExactMatch);
}
