/*
 * Each constant holds the long indexes that BaseMultipleLongBinarySearcher compares in turn.
 */
package com.selrobex.memory.structure.sort;

/**
 * The order in which the longs of elements of two longs are compared: by the long the first letter
 * names, then, on a tie, by the next one (A the first, B the second long of an element).
 */
public enum DoubleLongSortOrder {
    AB(0, 1),
    BA(1, 0);

    private final int[] mFieldOrder;

    DoubleLongSortOrder(int... theFieldOrder) {
        mFieldOrder = theFieldOrder;
    }

    /**
     * @return the indexes of the longs of an element, in the order they are compared
     */
    public int[] getFieldOrder() {
        // Returns a copy, so a caller changing the array cannot alter the constant for everyone.
        return mFieldOrder.clone();
    }
}
