/*
 * Lists all six orderings of the three long indexes, compared in turn by
 * BaseMultipleLongBinarySearcher. For example, BCA compares the second long, then the third, then
 * the first.
 */
package com.selrobex.memory.structure.sort;

/**
 * The order in which the longs of elements of three longs are compared: by the long the first letter
 * names, then, on a tie, by the next one (A the first, B the second, C the third long of an element).
 */
public enum TripleLongSortOrder {
    ABC(0, 1, 2),
    ACB(0, 2, 1),
    BAC(1, 0, 2),
    BCA(1, 2, 0),
    CAB(2, 0, 1),
    CBA(2, 1, 0);

    private final int[] mFieldOrder;

    TripleLongSortOrder(int... theFieldOrder) {
        mFieldOrder = theFieldOrder;
    }

    /**
     * @return the indexes of the longs of an element, in the order they are compared
     */
    public int[] getFieldOrder() {
        // Returns a copy, leaving the constant's own array unchanged.
        return mFieldOrder.clone();
    }
}
