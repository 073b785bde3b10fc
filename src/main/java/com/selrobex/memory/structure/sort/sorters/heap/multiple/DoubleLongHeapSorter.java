/*
 * Merges two-long elements in the field order of the given sort order, or AB when it is null, and
 * always emits both longs as stored, field 0 then field 1, whatever the sort order.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.DoubleLongSortOrder;

/**
 * Merges inputs of elements of two longs in the direction and the sort order.
 */
public final class DoubleLongHeapSorter extends BaseMultipleLongHeapSorter<DoubleLongOutputCollector> {

    public DoubleLongHeapSorter(SortOrder theDirection, DoubleLongSortOrder theSortOrder) {
        super(theDirection, (theSortOrder == null ? DoubleLongSortOrder.AB : theSortOrder).getFieldOrder());
    }

    @Override
    protected void emitInput(int theInputId) {
        mOutput.collect(mInput.getLongValue(theInputId, 0), mInput.getLongValue(theInputId, 1));
    }
}
