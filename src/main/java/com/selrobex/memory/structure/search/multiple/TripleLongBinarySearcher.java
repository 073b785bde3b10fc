/*
 * Fits three separate longs to the base search through a reused key array.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;

/**
 * Searches the sorted memory of an array of elements of three longs.
 */
public class TripleLongBinarySearcher extends BaseMultipleLongBinarySearcher implements TripleLongSortedArrayBinarySearcher {

    /**
     * Shared across calls, so searches on one instance must not overlap. mKey[i] is the element's
     * long i, whatever the field order.
     */
    private final long[] mKey = new long[3];

    public TripleLongBinarySearcher(SortOrder theDirection, TripleLongSortOrder theSortOrder) {
        // A null sort order falls back to ABC.
        super(theDirection, 3, (theSortOrder == null ? TripleLongSortOrder.ABC : theSortOrder).getFieldOrder());
    }

    @Override
    public long search(long theFromSlot, long theLongValue, long theLongValue1, long theLongValue2, long theSlotsCount, boolean theExactMatch) {
        mKey[0] = theLongValue;
        mKey[1] = theLongValue1;
        mKey[2] = theLongValue2;
        return search(theFromSlot, mKey, theSlotsCount, theExactMatch);
    }
}
