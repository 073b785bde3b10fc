/*
 * Merges spilled and in-memory elements of two longs through a double-long heap sorter. Its
 * collector keeps each emitted pair in mCollected, from which the base iterator hands it out.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.DoubleLongOutputCollector;
import com.selrobex.memory.structure.DoubleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.DoubleLongHeapSorter;

/**
 * Iterates over all the elements of two longs of a spilled sorted array: the heap sorter merges
 * the spill file and the sorted memory one element at a time.
 */
public final class DoubleLongSortableArrayTapeIterator extends BaseMultipleLongSortableArrayTapeIterator<DoubleLongOutputCollector> implements DoubleLongTapeIterator {

    /**
     * The sorter calls this once per assemble; next0 in the base then copies both values out of
     * mCollected.
     */
    private final DoubleLongOutputCollector mCollector = (theLongValue, theLongValue1) -> {
        mCollected[0] = theLongValue;
        mCollected[1] = theLongValue1;
    };

    public DoubleLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, DoubleLongHeapSorter theHeapSorter, DataArea theTapeArea,
                                               FileReader theDiskReader) {
        // Two longs per element, which sizes both mCollected and the values handed out.
        super(theDualIterator, theHeapSorter, theTapeArea, theDiskReader, 2);
    }

    @Override
    protected DoubleLongOutputCollector getCollector() {
        return mCollector;
    }
}
