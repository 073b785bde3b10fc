/*
 * Compares two inputs' current elements field by field, in the order of the field indexes given,
 * with signed Long.compare, and returns at the first field that differs. Subclasses choose only
 * the field order and how an element is emitted.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.BaseHeapSorter;

/**
 * Merges inputs whose elements are a fixed number of longs, compared by their longs in the field
 * order.
 *
 * @param <O> the output collector type
 */
abstract class BaseMultipleLongHeapSorter<O extends OutputCollector> extends BaseHeapSorter<LongMultiInputIterator, O> {

    private final int[] mFieldOrder;

    protected BaseMultipleLongHeapSorter(SortOrder theDirection, int[] theFieldOrder) {
        super(theDirection);
        mFieldOrder = theFieldOrder;
    }

    @Override
    protected int compare0(int theLeftInputId, int theRightInputId) {
        for (int aField : mFieldOrder) {
            // Example: for order {1, 0}, elements (1, 5) and (2, 5) tie on field 1 and give -1 on
            // field 0, so the left comes first. An empty order makes every pair tie.
            final int aResult = Long.compare(mInput.getLongValue(theLeftInputId, aField), mInput.getLongValue(theRightInputId, aField));
            if (aResult != 0) {
                return aResult;
            }
        }
        return 0;
    }
}
