/*
 * Lists all 24 orderings of the four long indexes. Each constant's indexes are compared in turn by
 * BaseMultipleLongBinarySearcher. For example, CABD compares the third long first, then the first,
 * the second and the fourth.
 */
package com.selrobex.memory.structure.sort;

/**
 * The order in which the longs of elements of four longs are compared: by the long the first letter
 * names, then, on a tie, by the next one (A the first, B the second, C the third, D the fourth long of an element).
 */
public enum QuadLongSortOrder {
    /**
     * ABCD is what the quad searchers use when given no sort order.
     */
    ABCD(0, 1, 2, 3),
    ABDC(0, 1, 3, 2),
    ACBD(0, 2, 1, 3),
    ACDB(0, 2, 3, 1),
    ADBC(0, 3, 1, 2),
    ADCB(0, 3, 2, 1),
    BACD(1, 0, 2, 3),
    BADC(1, 0, 3, 2),
    BCAD(1, 2, 0, 3),
    BCDA(1, 2, 3, 0),
    BDAC(1, 3, 0, 2),
    BDCA(1, 3, 2, 0),
    CABD(2, 0, 1, 3),
    CADB(2, 0, 3, 1),
    CBAD(2, 1, 0, 3),
    CBDA(2, 1, 3, 0),
    CDAB(2, 3, 0, 1),
    CDBA(2, 3, 1, 0),
    DABC(3, 0, 1, 2),
    DACB(3, 0, 2, 1),
    DBAC(3, 1, 0, 2),
    DBCA(3, 1, 2, 0),
    DCAB(3, 2, 0, 1),
    DCBA(3, 2, 1, 0);

    private final int[] mFieldOrder;

    QuadLongSortOrder(int... theFieldOrder) {
        mFieldOrder = theFieldOrder;
    }

    /**
     * @return the indexes of the longs of an element, in the order they are compared
     */
    public int[] getFieldOrder() {
        // Returns a copy, so callers cannot alter the constant's shared array.
        return mFieldOrder.clone();
    }
}
