/*
 * Drives a heap sorter over a dual input of the spill file and memory, one element per assemble,
 * and hands out the longs its collector stored. reset0 opens the spill file reader against the
 * tape area's current chain, sets a chunk size of 1 and binds the sorter to the dual input and the
 * subclass's collector. hasNext0 then runs one assemble, next0 copies the longs out, and close0
 * closes the reader.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.BaseMultipleLongTapeIterator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

/**
 * Iterates over all the elements of a spilled sorted array: the heap sorter merges the spill file
 * and the sorted memory one element at a time.
 *
 * @param <O> the output collector type of the sorter
 */
abstract class BaseMultipleLongSortableArrayTapeIterator<O extends OutputCollector> extends BaseMultipleLongTapeIterator {

    private final LongMultiInputIterator mDualIterator;
    private final Sorter<LongMultiInputIterator, O> mHeapSorter;
    private final DataArea mTapeArea;
    private final FileReader mDiskReader;

    /**
     * The longs of the element the sorter emitted last.
     */
    protected final long[] mCollected;

    protected BaseMultipleLongSortableArrayTapeIterator(LongMultiInputIterator theDualIterator,
                                                        Sorter<LongMultiInputIterator, O> theHeapSorter,
                                                        DataArea theTapeArea,
                                                        FileReader theDiskReader,
                                                        int theLongsCount) {
        super(theLongsCount);
        mDualIterator = theDualIterator;
        mHeapSorter = theHeapSorter;
        mTapeArea = theTapeArea;
        mDiskReader = theDiskReader;
        mCollected = new long[theLongsCount];
    }

    /**
     * @return the collector that keeps the emitted element in {@link #mCollected}
     */
    protected abstract O getCollector();

    @Override
    protected boolean hasNext0() {
        // one element per step: assemble reports true when there was nothing left
        return !mHeapSorter.assemble();
    }

    @Override
    protected void next0(long[] theValues) {
        // Copies theValues.length longs, the count given to the base class, which is also the
        // length of mCollected.
        System.arraycopy(mCollected, 0, theValues, 0, theValues.length);
    }

    @Override
    protected void reset0() {
        // The spill file reader is opened again on each reset, against the tape area's chain as it
        // is at that moment.
        SpillingUtil.openDiskReader(mDiskReader, mTapeArea.get());
        mHeapSorter.setChunkSize(1);
        mHeapSorter.resetTo(mDualIterator, getCollector());
    }

    @Override
    protected void close0() {
        // Only the spill file reader is closed; memory needs nothing here.
        AutoCloser.close(mDiskReader);
    }
}
