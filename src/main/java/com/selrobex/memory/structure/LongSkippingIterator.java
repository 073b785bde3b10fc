package com.selrobex.memory.structure;

/**
 * Iterates over the elements of one long of a sorted array in its order, and can skip ahead.
 */
public interface LongSkippingIterator extends LongTapeIterator {

    /**
     * Moves to the first remaining element that does not come before the given one in the array's
     * order.
     *
     * @return true if there is such an element, which next returns
     */
    boolean skipTo(long theLongValue);
}
