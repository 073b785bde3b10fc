/*
 * Merges three-long elements in the field order of the given sort order, or ABC when it is null,
 * and always emits the three longs as stored, fields 0 to 2, whatever the sort order.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;

/**
 * Merges inputs of elements of three longs in the direction and the sort order.
 */
public final class TripleLongHeapSorter extends BaseMultipleLongHeapSorter<TripleLongOutputCollector> {

    public TripleLongHeapSorter(SortOrder theDirection, TripleLongSortOrder theSortOrder) {
        super(theDirection, (theSortOrder == null ? TripleLongSortOrder.ABC : theSortOrder).getFieldOrder());
    }

    @Override
    protected void emitInput(int theInputId) {
        mOutput.collect(mInput.getLongValue(theInputId, 0), mInput.getLongValue(theInputId, 1), mInput.getLongValue(theInputId, 2));
    }
}
