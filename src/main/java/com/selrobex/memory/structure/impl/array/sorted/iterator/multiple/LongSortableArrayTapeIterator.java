/*
 * Merges spilled and in-memory elements of one long through a long heap sorter. Its collector
 * keeps each emitted value in mCollected, from which the base iterator hands it out.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.LongHeapSorter;

/**
 * Iterates over all the elements of one long of a spilled sorted array: the heap sorter merges
 * the spill file and the sorted memory one element at a time.
 */
public final class LongSortableArrayTapeIterator extends BaseMultipleLongSortableArrayTapeIterator<LongOutputCollector> implements LongTapeIterator {

    /**
     * The sorter calls this once per assemble; next0 in the base then copies the value out.
     */
    private final LongOutputCollector mCollector = (theLongValue) -> {
        mCollected[0] = theLongValue;
    };

    public LongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator, LongHeapSorter theHeapSorter, DataArea theTapeArea,
                                         FileReader theDiskReader) {
        // One long per element, which sizes mCollected.
        super(theDualIterator, theHeapSorter, theTapeArea, theDiskReader, 1);
    }

    @Override
    protected LongOutputCollector getCollector() {
        return mCollector;
    }
}
