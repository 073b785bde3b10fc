package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.TripleLongHeapSorter;

/**
 * Iterates over all the elements of three longs of a spilled sorted array: the heap sorter merges
 * the spill file and the sorted memory one element at a time.
 */
public final class TripleLongSortableArrayTapeIterator extends BaseMultipleLongSortableArrayTapeIterator<TripleLongOutputCollector> implements TripleLongTapeIterator {

    private final TripleLongOutputCollector mCollector = (theLongValue, theLongValue1, theLongValue2) -> {
        mCollected[0] = theLongValue;
        mCollected[1] = theLongValue1;
        mCollected[2] = theLongValue2;
    };

    public TripleLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, TripleLongHeapSorter theHeapSorter, DataArea theTapeArea,
                                               FileReader theDiskReader) {
        super(theDualIterator, theHeapSorter, theTapeArea, theDiskReader, 3);
    }

    @Override
    protected TripleLongOutputCollector getCollector() {
        return mCollector;
    }
}
