/*
 * Drives one spill of a sorted array and picks its skipping iterators. A spill runs under mLock in
 * a fixed order. The memory is sorted, then the shared heap sorter is reset onto the dual iterator
 * and the spilling collector. A new file is created, and onSpillingStarted opens the reader and
 * writer. assembleAll runs the merge, and onSpillingDone swaps files and empties memory.
 * Subclasses provide the iterators, the sorter, the collector and the hooks; this class keeps the
 * order and the shared state they use.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.CollectionIterator;
import com.selrobex.memory.structure.DataArea;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.OutputCollector;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemoryAddressingSortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.MultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.Sorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

/**
 * The spilling part of a sorted array. Its spill file is always sorted: a spill sorts the elements
 * held in memory and merges them with the current spill file into a new one, which replaces it.
 * Sorted iteration merges the spill file with the sorted memory; skipping iteration goes through an
 * index, the sorted memory slots or, once spilled, an index file written next to a new, fully
 * merged spill file.
 *
 * @param <I>  the multi input (dual face) iterator type
 * @param <O>  the output collector type
 * @param <H>  the heap sorter type
 * @param <D>  the type of the area of the slots
 * @param <M>  the sortable tape type
 * @param <SI> the skipping iterator type
 */
abstract class BaseSpillingSupportedSortableArray<I extends MultiInputIterator, O extends OutputCollector, H extends Sorter<I, O>,
        D extends DataArea,
        M extends MemoryAddressingSortableTape<D>,
        SI extends CollectionIterator> {

    /**
     * How many elements a sorter emits per step while spilling.
     */
    private static final long SORTING_CHUNK_SIZE = 1024;

    protected final M mMemorySortableTape;
    /**
     * Taken from the tape once, so every step reads the same area the tape sorts.
     */
    protected final D mTapeArea;
    protected final MemoryContext mMemoryContext;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    protected final DefaultFileReader mTapeFileReader;
    protected final DefaultFileWriter mTapeFileWriter;
    protected final MemoryBlockChainByteReaderWriter mTapeMemoryBlockChainAccessor;
    /**
     * The buffer size for file readers created beside mTapeFileReader, such as one per new merge
     * iterator.
     */
    protected final int mSpillingBufferSize;
    protected final SortOrder mDirection;
    protected final OperationTracker mOperationTracker;
    /**
     * Created once in the constructor with the resolved tracker and reused by every spill.
     */
    protected final O mSpillingOutputCollector;
    /**
     * The constant is held as an instance field, and spillDataToFile passes it to the sorter
     * before each merge.
     */
    protected final long mSortingChunkSize = SORTING_CHUNK_SIZE;
    /**
     * Serialises spills in this class and the memory sort in subclasses, so the memory is never
     * merged while it is being sorted.
     */
    protected final Object mLock = new Object();

    BaseSpillingSupportedSortableArray(M theMemorySortableTape,
                                       DefaultFileReader theFileReader,
                                       DefaultFileWriter theFileWriter,
                                       int theSpillingBufferSize,
                                       SortOrder theDirection,
                                       OperationTracker theOperationTracker) {
        mMemorySortableTape = theMemorySortableTape;
        mTapeArea = theMemorySortableTape.getTapeArea();
        mMemoryContext = theMemorySortableTape.getMemoryContext();
        mMemoryBlockChainFactory = theMemorySortableTape.getMemoryBlockChainFactory();
        mTapeFileReader = theFileReader;
        mTapeFileWriter = theFileWriter;
        mSpillingBufferSize = theSpillingBufferSize;
        // A null direction means ascending.
        mDirection = theDirection == null ? SortOrder.ASC : theDirection;
        // From here on the resolved tracker is used, never the argument, including by the spilling
        // collector below.
        mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        // These two calls come last because createMemoryIndexAccessor reads mTapeArea and
        // mMemoryContext, and the collector gets mOperationTracker, all set above. Overrides run
        // before a subclass's own fields are assigned.
        mTapeMemoryBlockChainAccessor = createMemoryIndexAccessor();
        mSpillingOutputCollector = createSpillingOutputCollector(mOperationTracker);
    }

    protected abstract O createSpillingOutputCollector(OperationTracker theOperationTracker);

    /**
     * One sorter shared by all spills; spillDataToFile sets its chunk size, input and collector
     * anew each time.
     */
    protected abstract H getHeapSorter();

    /**
     * @return the dual iterator over the spill file and the sorted memory
     */
    protected abstract I getDualInputIterator();

    protected abstract I getDiskInputIterator();

    protected abstract I getMemoryInputIterator();

    protected abstract SI getDiskIndexIterator();

    protected abstract SI getMemoryIndexIterator();

    protected abstract SI createDiskIndexIterator();

    protected abstract SI createMemoryIndexIterator();

    /**
     * Sorts the slots of the elements held in memory.
     */
    protected abstract void sortMemoryBlocksDataBeforeSpilling();

    /**
     * Builds the index the skipping iterators read, if it is not built.
     */
    protected abstract void buildSortedIndex();

    protected abstract boolean isEmpty();

    protected abstract boolean isDataSpilled();

    protected abstract long getTotalSpilledBytes();

    protected abstract long getTotalElementsCount();

    /**
     * Called before a merge into theNewSpilledFile: opens the current spill file for reading and
     * the new one for writing.
     */
    protected abstract void onSpillingStarted(File theNewSpilledFile);

    /**
     * Called after a merge: theNewSpilledFile replaces the spill file and the memory is emptied.
     */
    protected abstract void onSpillingDone(File theNewSpilledFile);

    /**
     * @return a reader/writer over the slots of the tape area
     */
    protected MemoryBlockChainByteReaderWriter createMemoryIndexAccessor() {
        return new MemoryBlockChainByteReaderWriterImpl(mTapeArea, mMemoryContext);
    }

    /**
     * Merges the spill file and the (sorted) memory into a new spill file through theCollector.
     */
    protected void spillDataToFile(O theCollector) {
        final H aHeapSorter = getHeapSorter();
        // Set before every merge, so the sorter emits at most 1024 elements per step: 3000
        // elements go out as 1024, 1024 and 952.
        aHeapSorter.setChunkSize(mSortingChunkSize);
        aHeapSorter.resetTo(getDualInputIterator(), theCollector);
        // A fresh file in the spilling directory, so the current spill file stays readable as a
        // merge input until onSpillingDone replaces it.
        final File aNewSpilledFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
        // Must precede assembleAll, since the reader and writer the merge uses are opened here.
        onSpillingStarted(aNewSpilledFile);
        aHeapSorter.assembleAll();
        // only a complete merge replaces the spill file and empties the memory
        onSpillingDone(aNewSpilledFile);
        // the memory the index sorted is empty now
        if (mMemorySortableTape.isMemoryIndexBuilt()) {
            mMemorySortableTape.disposeMemoryIndex();
        }
    }

    /**
     * Spills the elements held in memory: sorts them and merges them into the spill file.
     */
    public void spillTapeToTheDisk() {
        synchronized (mLock) {
            // With nothing in memory no file is created and the tracker hears of no spill.
            if (mMemorySortableTape.getMemoryElementsCount() == 0) {
                return;
            }
            try {
                mOperationTracker.onStart(OperationType.SPILLING);
                // Sorting comes first because the merge takes the memory side in order.
                sortMemoryBlocksDataBeforeSpilling();
                spillDataToFile(mSpillingOutputCollector);
            } finally {
                // In finally, so SPILLING is reported done even when sorting or merging throws.
                mOperationTracker.onDone(OperationType.SPILLING);
            }
        }
    }

    /**
     * @return the shared skipping iterator over the index, reset to the first element
     */
    public SI getSkippingTapeIterator() {
        // The index is built before an iterator is chosen, so the chosen one has data to read,
        // whichever side it reads.
        buildSortedIndex();
        final SI aIterator = isDataSpilled() ? getDiskIndexIterator() : getMemoryIndexIterator();
        aIterator.reset();
        return aIterator;
    }

    /**
     * @return a new skipping iterator over the index
     */
    public SI createSkippingTapeIterator() {
        buildSortedIndex();
        final SI aIterator = isDataSpilled() ? createDiskIndexIterator() : createMemoryIndexIterator();
        aIterator.reset();
        return aIterator;
    }

    /**
     * Closes the index file's reader and writer.
     */
    public void dispose() {
        AutoCloser.close(mTapeFileReader, mTapeFileWriter);
    }
}
