package com.selrobex.memory.structure;

/**
 * Iterates over the elements of four longs of a sorted array in its order, and can skip ahead.
 */
public interface QuadLongSkippingIterator extends QuadLongTapeIterator {

    /**
     * Moves to the first remaining element that does not come before the given one in the array's
     * order.
     *
     * @return true if there is such an element, which next returns
     */
    boolean skipTo(long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3);
}
