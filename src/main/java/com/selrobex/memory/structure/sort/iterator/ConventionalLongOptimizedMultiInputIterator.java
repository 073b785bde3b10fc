package com.selrobex.memory.structure.sort.iterator;

/**
 * A multi-input iterator over elements sorted by a long read at a fixed offset of each element.
 */
public interface ConventionalLongOptimizedMultiInputIterator extends GenericMultiInputIterator {

    /**
     * @return the long the current element of input theInputId is sorted by
     */
    long getLong(int theInputId);

    /**
     * Sets the offset, in the element's bytes, of the long the elements are sorted by.
     */
    void setComparableLongOffset(long theOffset);
}
