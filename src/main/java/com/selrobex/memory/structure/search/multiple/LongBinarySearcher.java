/*
 * Fits one long to the base search, with a single field compared as it is.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.sort.SortOrder;

/**
 * Searches the sorted memory of an array of elements of one long.
 */
public class LongBinarySearcher extends BaseMultipleLongBinarySearcher implements LongSortedArrayBinarySearcher {

    /**
     * Reused by every call, so calls on one instance must not overlap.
     */
    private final long[] mKey = new long[1];

    public LongBinarySearcher(SortOrder theDirection) {
        // Field order {0} means the element's only long.
        super(theDirection, 1, new int[] {0});
    }

    @Override
    public long search(long theFromSlot, long theLongValue, long theSlotsCount, boolean theExactMatch) {
        mKey[0] = theLongValue;
        return search(theFromSlot, mKey, theSlotsCount, theExactMatch);
    }
}
