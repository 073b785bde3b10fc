package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Iterates over the elements of a sorted array in order of their comparable long, and can skip
 * ahead to a value.
 */
public interface LongOptimizedSkippingIterator extends TapeIterator<TapeElementInput> {

    /**
     * Moves to the first remaining element whose long is not before theValue in the array's
     * order.
     *
     * @return true if there is such an element, which next returns
     */
    boolean skipTo(long theValue);
}
