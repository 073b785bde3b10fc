package com.selrobex.memory.structure.sort.iterator;

/**
 * A multi-input iterator whose elements are a fixed number of longs.
 */
public interface LongMultiInputIterator extends MultiInputIterator {

    /**
     * @return the long at theLongIndex (0 for the first) of the current element of input
     * theInputId, valid until that input moves on
     */
    long getLongValue(int theInputId, int theLongIndex);
}
