/*
 * Turns a heap merge into a step-by-step iterator: the sorter, set to a chunk size of 1, emits one
 * element per assemble into a collector that only keeps it in mCurrent. hasNext starts the merge
 * lazily, opening the spill file reader for the current data chain, and holds the emitted element
 * until next takes it. When the merge ends, the reader is closed. reset clears this state so the
 * next hasNext starts over, while close leaves the iterator finished.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;

import java.util.NoSuchElementException;
import java.util.function.Supplier;

/**
 * Iterates over all the elements of a spilled sorted array: the heap sorter merges the spill file
 * and the sorted memory one element at a time.
 *
 * @param <I> the dual input iterator type
 * @param <H> the heap sorter type
 */
public final class DefaultConventionalSortableArrayIterator<I extends GenericMultiInputIterator, H extends Sorter<I, ConventionalOutputCollector<TapeElementInput>>>
        implements TapeIterator<TapeElementInput> {

    private final H mHeapSorter;
    private final I mDualIterator;
    private final Supplier<MemoryBlockChain> mMemoryBlockChainSupplier;
    private final FileReader mDiskReader;
    /**
     * Only stores the element the sorter emitted; nothing else is done with it.
     */
    private final ConventionalOutputCollector<TapeElementInput> mCollector = theElement -> mCurrent = theElement;
    private TapeElementInput mCurrent;
    private boolean mActive;
    /**
     * Set while an emitted element waits for next, so repeated hasNext calls do not run assemble
     * again.
     */
    private boolean mHasCurrent;
    private boolean mFinished;

    public DefaultConventionalSortableArrayIterator(H theHeapSorter, I theDualIterator, Supplier<MemoryBlockChain> theMemoryBlockChainSupplier,
                                                    FileReader theDiskReader) {
        mHeapSorter = theHeapSorter;
        mDualIterator = theDualIterator;
        mMemoryBlockChainSupplier = theMemoryBlockChainSupplier;
        mDiskReader = theDiskReader;
    }

    private void activate() {
        // The chain is fetched when iteration starts, so the reader is opened against the current
        // memory state.
        com.selrobex.memory.util.SpillingUtil.openDiskReader(mDiskReader, mMemoryBlockChainSupplier.get());
        mActive = true;
        // A chunk size of 1 makes each assemble emit at most one element.
        mHeapSorter.setChunkSize(1);
        mHeapSorter.resetTo(mDualIterator, mCollector);
    }

    @Override
    public boolean hasNext() {
        if (mHasCurrent) {
            return true;
        }
        if (mFinished) {
            return false;
        }
        if (!mActive) {
            activate();
        }
        // A true result means no element was emitted: the merge is over and the spill file reader
        // is closed at once.
        if (mHeapSorter.assemble()) {
            mFinished = true;
            AutoCloser.close(mDiskReader);
            return false;
        }
        mHasCurrent = true;
        return true;
    }

    @Override
    public TapeElementInput next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        mHasCurrent = false;
        return mCurrent;
    }

    @Override
    public void reset() {
        mActive = false;
        mHasCurrent = false;
        mFinished = false;
        mCurrent = null;
        AutoCloser.close(mDiskReader);
        mDualIterator.reset();
    }

    @Override
    public void close() {
        reset();
        // Set after reset, so hasNext returns false until the next reset.
        mFinished = true;
    }

    @Override
    public void dispose() {
        close();
        AutoCloser.close(mDiskReader);
    }
}
