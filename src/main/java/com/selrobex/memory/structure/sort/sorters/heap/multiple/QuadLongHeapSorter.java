/*
 * Merges four-long elements in the field order of the given sort order, or ABCD when it is null,
 * and always emits the four longs as stored, fields 0 to 3, whatever the sort order.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.QuadLongSortOrder;

/**
 * Merges inputs of elements of four longs in the direction and the sort order.
 */
public final class QuadLongHeapSorter extends BaseMultipleLongHeapSorter<QuadLongOutputCollector> {

    public QuadLongHeapSorter(SortOrder theDirection, QuadLongSortOrder theSortOrder) {
        super(theDirection, (theSortOrder == null ? QuadLongSortOrder.ABCD : theSortOrder).getFieldOrder());
    }

    @Override
    protected void emitInput(int theInputId) {
        mOutput.collect(mInput.getLongValue(theInputId, 0), mInput.getLongValue(theInputId, 1), mInput.getLongValue(theInputId, 2), mInput.getLongValue(theInputId, 3));
    }
}
