/*
 * Fits two separate longs to the base search by copying them into a reused key array.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;

/**
 * Searches the sorted memory of an array of elements of two longs.
 */
public class DoubleLongBinarySearcher extends BaseMultipleLongBinarySearcher implements DoubleLongSortedArrayBinarySearcher {

    /**
     * Reused by every search call, so calls on one instance must not overlap. Index 0 is the
     * element's first long whatever the field order.
     */
    private final long[] mKey = new long[2];

    public DoubleLongBinarySearcher(SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
        // A null sort order falls back to AB.
        super(theDirection, 2, (theSortOrder == null ? DoubleLongSortOrder.AB : theSortOrder).getFieldOrder());
    }

    @Override
    public long search(long theFromSlot, long theLongValue, long theLongValue1, long theSlotsCount, boolean theExactMatch) {
        mKey[0] = theLongValue;
        mKey[1] = theLongValue1;
        return search(theFromSlot, mKey, theSlotsCount, theExactMatch);
    }
}
