/*
 * Merges single-long elements by comparing field 0 alone in the given direction, and passes each
 * element's one long to the output collector.
 */
package com.selrobex.memory.structure.sort.sorters.heap.multiple;

import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.sort.SortOrder;

/**
 * Merges inputs of elements of one long in the direction.
 */
public final class LongHeapSorter extends BaseMultipleLongHeapSorter<LongOutputCollector> {

    public LongHeapSorter(SortOrder theDirection) {
        super(theDirection, new int[] {0});
    }

    @Override
    protected void emitInput(int theInputId) {
        mOutput.collect(mInput.getLongValue(theInputId, 0));
    }
}
