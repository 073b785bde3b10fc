/*
 * Runs one lower-bound binary search over a half-open slot range. It is driven by a comparison
 * function from the caller, so the slots can sit in any reader. The searchers pass a lambda that
 * reads a slot's element and compares the sought value with it.
 */
package com.selrobex.memory.structure.search;

import com.selrobex.memory.structure.sort.SortOrder;

import java.util.function.LongToIntFunction;

/**
 * Binary search over sorted slots.
 */
public final class SearchUtils {

    /**
     * Every slot comes before the value.
     */
    public static final long SEARCH_RESULT_NOT_FOUND = -1L;

    /**
     * The first slot searched is already the one sought.
     */
    public static final long SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE = -2L;

    private SearchUtils() {
    }

    /**
     * Finds, among the slots theFrom (inclusive) to theTo (exclusive) sorted in theOrder, the first
     * slot whose element does not come before the value; with theStrict, the first one that comes
     * after it.
     *
     * @param theExactMatch only a slot whose element equals the value counts
     * @param theCompare    compares the value with the element of a slot, as Comparator.compare(value, element)
     * @return the slot, {@link #SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE} if it is theFrom, or
     * {@link #SEARCH_RESULT_NOT_FOUND}
     */
    public static long binarySearch(long theFrom, long theTo, boolean theExactMatch, boolean theStrict, SortOrder theOrder, LongToIntFunction theCompare) {
        long aLow = theFrom;
        long aHigh = theTo;
        while (aLow < aHigh) {
            // Computes the midpoint without adding aLow and aHigh, so large slot numbers cannot
            // overflow.
            final long aMiddle = aLow + ((aHigh - aLow) >>> 1);
            // For DESC the sign is flipped, so descending data goes through the same ascending
            // logic.
            final int aResult = theOrder == SortOrder.DESC ? -theCompare.applyAsInt(aMiddle) : theCompare.applyAsInt(aMiddle);
            final boolean aReached = theStrict ? aResult < 0 : aResult <= 0;
            if (aReached) {
                aHigh = aMiddle;
            } else {
                aLow = aMiddle + 1;
            }
        }
        // An empty range, where theFrom >= theTo, also ends here. Only equality is tested, so the
        // DESC sign flip is not needed.
        if (aLow >= theTo || (theExactMatch && theCompare.applyAsInt(aLow) != 0)) {
            return SEARCH_RESULT_NOT_FOUND;
        }
        // Example, ASC with values 10, 20, 20, 30 in slots 0 to 3. Value 20 ends at slot 1 and
        // returns 1. Value 5 ends at slot 0 and returns ELEMENT_IN_LEFT_RANGE, so callers must map
        // that back to theFrom. Value 35 ends at 4 and returns NOT_FOUND.
        return aLow == theFrom ? SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE : aLow;
    }
}
