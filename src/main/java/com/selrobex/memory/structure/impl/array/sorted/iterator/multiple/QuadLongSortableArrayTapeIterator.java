/*
 * Merges spilled and in-memory elements of four longs through a quad-long heap sorter. Its
 * collector keeps the four emitted values in mCollected, from which the base iterator hands them
 * out.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.QuadLongOutputCollector;
import com.selrobex.memory.structure.QuadLongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.QuadLongHeapSorter;

/**
 * Iterates over all the elements of four longs of a spilled sorted array: the heap sorter merges
 * the spill file and the sorted memory one element at a time.
 */
public final class QuadLongSortableArrayTapeIterator extends BaseMultipleLongSortableArrayTapeIterator<QuadLongOutputCollector> implements QuadLongTapeIterator {

    /**
     * The sorter calls this once per assemble, with the values in long index order 0 to 3.
     */
    private final QuadLongOutputCollector mCollector = (theLongValue, theLongValue1, theLongValue2, theLongValue3) -> {
        mCollected[0] = theLongValue;
        mCollected[1] = theLongValue1;
        mCollected[2] = theLongValue2;
        mCollected[3] = theLongValue3;
    };

    public QuadLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, QuadLongHeapSorter theHeapSorter, DataArea theTapeArea,
                                             FileReader theDiskReader) {
        // Four longs per element, which sizes mCollected.
        super(theDualIterator, theHeapSorter, theTapeArea, theDiskReader, 4);
    }

    @Override
    protected QuadLongOutputCollector getCollector() {
        return mCollector;
    }
}
