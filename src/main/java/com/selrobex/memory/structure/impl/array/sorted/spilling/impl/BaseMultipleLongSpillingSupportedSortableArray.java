/*
 * Supplies the multi-long spilling array's sorted views and its spill bookkeeping. Which iterator
 * a caller gets depends on the state. With nothing spilled, the memory is sorted into its index.
 * Once spilled with the disk index built, the spill file is read alone. Otherwise the memory is
 * sorted and merged with the spill file by a heap sorter. The get methods hand out shared
 * iterators, while the create methods build separate ones, each reading the spill file with a
 * reader of its own. The flag mSpillingMemory tells onSpillingDone whether the finished merge took
 * the whole memory or a single element.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemoryAddressingSortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The spilling part of a sorted array whose elements are a fixed number of longs. The elements
 * held in memory are the tape area itself, one element after the other; the spill file holds all
 * spilled elements the same way, sorted. A spill sorts the memory and merges it with the spill
 * file into a new one; a single element that gets no memory is merged into the spill file alone.
 * The index of the array is its sorted memory before anything was spilled, then the spill file
 * once the memory was merged into it.
 *
 * @param <I>  the multi input iterator type
 * @param <O>  the output collector type
 * @param <H>  the heap sorter type
 * @param <SI> the skipping iterator type
 * @param <TI> the tape iterator type
 * @param <M>  the sortable tape type
 */
public abstract class BaseMultipleLongSpillingSupportedSortableArray<I extends LongMultiInputIterator, O extends OutputCollector, H extends Sorter<I, O>,
        SI extends CollectionIterator,
        TI extends CollectionIterator,
        M extends MemoryAddressingSortableTape<MemoryBlocksDataArea>>
        extends BaseAddressingSpillingSupportedSortableArray<I, O, H, MemoryBlocksDataArea, M, SI> {

    /**
     * The index over the sorted memory.
     */
    protected final BinaryIndex mMemoryIndex;

    /**
     * The index over the spill file, read with the array's tape file reader.
     */
    protected final BinaryIndex mDiskIndex;

    /**
     * True while a spill merges the memory into the spill file, so that the memory is emptied
     * after it.
     */
    private boolean mSpillingMemory;

    protected BaseMultipleLongSpillingSupportedSortableArray(M theMemorySortableTape,
                                                             DefaultFileReader theFileReader,
                                                             DefaultFileWriter theFileWriter,
                                                             int theSpillingBufferSize,
                                                             SortOrder theDirection,
                                                             OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theDirection, theOperationTracker);
        // The indexes are built only after super() returns, because both read mTapeArea and the
        // accessor or file reader that the base constructors assign.
        mMemoryIndex = createMemoryIndex(mTapeMemoryBlockChainAccessor);
        mDiskIndex = createDiskIndex(mTapeFileReader);
    }

    /**
     * newTapeIterator calls this once per iterator, so every new merge iterator drives a sorter of
     * its own.
     */
    protected abstract H createHeapSorter();

    /**
     * @return the shared iterator merging the spill file with the sorted memory
     */
    protected abstract TI tapeIterator();

    /**
     * @return the shared iterator over the spill file, when it holds all elements
     */
    protected abstract TI diskIndexIterator();

    /**
     * @return the shared iterator over the sorted memory
     */
    protected abstract TI memoryIndexIterator();

    /**
     * Used by createTapeIterator; each call yields a separate iterator, unlike diskIndexIterator.
     */
    protected abstract TI newDiskIndexIterator();

    protected abstract TI newMemoryIndexIterator();

    /**
     * @return the shared iterator over the elements held in memory, in the order they are there
     */
    protected abstract TI getMemoryIterator();

    protected abstract TI createMemoryIterator(I theMemoryInputIterator);

    /**
     * theFileReader is passed along because newTapeIterator created it for this one iterator and
     * its dual input reads through it.
     */
    protected abstract TI createTapeIterator(H theHeapSorter, I theDiskToMemoryDualIterator, DefaultFileReader theFileReader);

    protected abstract I createDiskInputIterator(DefaultFileReader theFileReader);

    protected abstract I createMemoryInputIterator();

    /**
     * In newTapeIterator the left input reads the spill file and the right one reads the sorted
     * memory.
     */
    protected abstract I createDualInputIterator(I theLeftInputIterator, I theRightInputIterator);

    /**
     * @return a new iterator merging the spill file with the sorted memory, with its own reader and
     * sorter
     */
    protected TI newTapeIterator() {
        // A reader of its own keeps this iterator's position in the spill file apart from
        // mTapeFileReader and from every other iterator.
        final DefaultFileReader aFileReader = new DefaultFileReader(mSpillingBufferSize);
        final I aDualIterator = createDualInputIterator(createDiskInputIterator(aFileReader), createMemoryInputIterator());
        return createTapeIterator(createHeapSorter(), aDualIterator, aFileReader);
    }

    /**
     * @return the shared iterator over all elements in sorted order, reset to the first one
     */
    public TI getTapeIterator() {
        final TI aIterator;
        // Nothing spilled means every element is in memory, so sorting it into the memory index is
        // enough.
        if (!isDataSpilled()) {
            buildSortedIndex();
            aIterator = memoryIndexIterator();
        } else if (mMemorySortableTape.isDiskIndexBuilt()) {
            aIterator = diskIndexIterator();
        } else {
            // Memory still holds elements that are not in the spill file; it is sorted so that the
            // heap merge can take them in order beside the sorted file.
            sortMemory();
            aIterator = tapeIterator();
        }
        // The shared iterator may have been left part-way by an earlier caller, so it is rewound
        // before it is handed out.
        aIterator.reset();
        return aIterator;
    }

    /**
     * @return a new iterator over all elements in sorted order
     */
    public TI createTapeIterator() {
        // Takes the same three cases as getTapeIterator but builds a fresh iterator each time, so
        // several readers can be held at once.
        final TI aIterator;
        if (!isDataSpilled()) {
            buildSortedIndex();
            aIterator = newMemoryIndexIterator();
        } else if (mMemorySortableTape.isDiskIndexBuilt()) {
            aIterator = newDiskIndexIterator();
        } else {
            sortMemory();
            aIterator = newTapeIterator();
        }
        aIterator.reset();
        return aIterator;
    }

    /**
     * @return the shared iterator over the elements held in memory, in the order they are there
     * (sorted once an iterator or a spill sorted them), reset to the first one
     */
    public TI getMemoryTapeIterator() {
        final TI aIterator = getMemoryIterator();
        aIterator.reset();
        return aIterator;
    }

    private void sortMemory() {
        // The flag is checked before taking the lock, so memory that is already sorted is not
        // sorted again. The sort itself runs under mLock, the same lock spillTapeToTheDisk holds.
        if (!mMemorySortableTape.isMemoryIndexBuilt()) {
            synchronized (mLock) {
                sortMemoryBlocksDataBeforeSpilling();
            }
        }
    }

    @Override
    protected void sortMemoryBlocksDataBeforeSpilling() {
        try {
            mOperationTracker.onStart(OperationType.SORTING);
            mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
        } finally {
            // Runs in finally, so the tracker sees SORTING end even when the sort throws.
            mOperationTracker.onDone(OperationType.SORTING);
        }
    }

    @Override
    protected void spillDataToFile(O theCollector) {
        // This is set for the whole merge, because onSpillingDone runs inside
        // super.spillDataToFile and reads it. The finally block clears it, so a later
        // single-element spill is not taken for a memory spill.
        mSpillingMemory = true;
        try {
            super.spillDataToFile(theCollector);
        } finally {
            mSpillingMemory = false;
        }
    }

    /**
     * The spill file is the disk index: the memory is merged into it.
     */
    @Override
    protected void buildDiskSortedIndex() {
        // spillTapeToTheDisk returns without any work when the memory is empty.
        spillTapeToTheDisk();
    }

    @Override
    protected O getIndexOutputCollector() {
        // Building the index is itself a spill here, so it writes through the same collector the
        // spills use.
        return mSpillingOutputCollector;
    }

    @Override
    protected BinaryIndex createDiskIndex(FileReader theTapeFileReader) {
        return new DiskIndex(theTapeFileReader, mTapeArea, mTapeArea);
    }

    @Override
    protected BinaryIndex createMemoryIndex(MemoryBlockChainByteReaderWriter theTapeMemoryBlockChainAccessor) {
        return new MemoryIndex(theTapeMemoryBlockChainAccessor, mTapeArea);
    }

    @Override
    protected boolean isEmpty() {
        // Only elements still in memory count: a chain whose elements were all spilled is empty
        // here while isDataSpilled is true.
        return mTapeArea.isEmpty() || mTapeArea.get().getMemoryElementsCount() == 0;
    }

    @Override
    protected boolean isDataSpilled() {
        // A chain counts as spilled as soon as it has a spill file, whatever the memory still
        // holds.
        return mTapeArea.get().getSpilledFile() != null;
    }

    @Override
    protected long getTotalSpilledBytes() {
        return mTapeArea.get().getTotalSpilledBytes();
    }

    @Override
    protected long getTotalElementsCount() {
        return mTapeArea.get().getTotalElementsCount();
    }

    /**
     * Opens the current spill file for reading and the new one for writing.
     */
    @Override
    protected void onSpillingStarted(File theNewSpilledFile) {
        // The merge reads the current spill file and writes the new one at once, so the shared
        // reader is pointed at the chain before the writer is given the new file.
        SpillingUtil.openDiskReader(mTapeFileReader, mTapeArea.get());
        try {
            mTapeFileWriter.setOutput(theNewSpilledFile);
        } catch (FileNotFoundException theE) {
            // A new file that cannot be opened surfaces as the exception Utilities.rethrow
            // returns, so the method keeps its signature free of checked exceptions.
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * The new file replaces the spill file. After a merge of the memory the memory is emptied;
     * after a merge of a single element that element is counted.
     */
    @Override
    protected void onSpillingDone(File theNewSpilledFile) {
        final MemoryBlockChain aChain = mTapeArea.get();
        // The steps run in this order. Reader and writer are closed before the old file is deleted
        // and the new one recorded, so the new file is fully written when it becomes the spill
        // file.
        AutoCloser.close(
                mTapeFileReader,
                mTapeFileWriter,
                () -> SpillingUtil.deleteFile(aChain.getSpilledFile()),
                () -> aChain.setSpilledFile(theNewSpilledFile),
                () -> {
                    // mSpillingMemory is true only inside spillDataToFile. A memory merge
                    // therefore resets the memory, while a single-element spill adds one to the
                    // total count.
                    if (mSpillingMemory) {
                        aChain.resetMemoryAfterSpill(true);
                    } else {
                        aChain.incrementTotalElementsCount();
                    }
                }
        );
    }
}
