/*
 * Fits four separate longs to the base search through a reused key array.
 */
package com.selrobex.memory.structure.search.multiple;

import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;

/**
 * Searches the sorted memory of an array of elements of four longs.
 */
public class QuadLongBinarySearcher extends BaseMultipleLongBinarySearcher implements QuadLongSortedArrayBinarySearcher {

    /**
     * Shared across calls, so searches on one instance must not overlap. mKey[i] is the element's
     * long i, whatever the field order.
     */
    private final long[] mKey = new long[4];

    public QuadLongBinarySearcher(SortOrder theDirection, QuadLongSortOrder theSortOrder) {
        // A null sort order falls back to ABCD.
        super(theDirection, 4, (theSortOrder == null ? QuadLongSortOrder.ABCD : theSortOrder).getFieldOrder());
    }

    @Override
    public long search(long theFromSlot, long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3, long theSlotsCount, boolean theExactMatch) {
        mKey[0] = theLongValue;
        mKey[1] = theLongValue1;
        mKey[2] = theLongValue2;
        mKey[3] = theLongValue3;
        return search(theFromSlot, mKey, theSlotsCount, theExactMatch);
    }
}
