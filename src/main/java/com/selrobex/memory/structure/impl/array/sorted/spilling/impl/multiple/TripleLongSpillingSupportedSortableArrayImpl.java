/*
 * Keeps a sorted array of three-long records that lives partly in an in-memory tape and partly in
 * spilled files, on top of a base class that drives spilling, iteration and lookups through the
 * hooks supplied here. The constructor builds one shared set of iterators. A memory input iterator
 * and a disk input iterator feed a dual iterator, and the tape iterator reads that dual iterator
 * through the heap sorter. A skipping iterator for each side pairs a binary index with a matching
 * searcher. To spill a record, it is placed in a shared context read by a value iterator, sorted
 * together with the disk values, and written out as triples by the inner collector.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TripleLongOutputCollector;
import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.TripleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.TripleLongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.TripleLongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.TripleLongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.TripleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.TripleLongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.TripleLongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.TripleLongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.TripleLongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.TripleLongSortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.TripleLongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.TripleLongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

/**
 * Every field is final and built once in the constructor; the getters return these shared
 * instances, while the new and create index methods build fresh ones.
 */
public final class TripleLongSpillingSupportedSortableArrayImpl
              extends BaseMultipleLongSpillingSupportedSortableArray<
              LongMultiInputIterator, TripleLongOutputCollector,
              TripleLongHeapSorter, TripleLongSkippingIterator, TripleLongTapeIterator, TripleLongSortableMemoryTape>
              implements TripleLongSpillingSupportedSortableArray {
    /** the order in which the values are saved */
    private final TripleLongSortOrder mSortOrder;
    /** the context that is used for the blob iterators */
    private final TripleLongContext mLongContext;
    /** the sorter that is used to sort values */
    private final TripleLongHeapSorter mHeapSorter;
    /** the tape iterator that holds all values ((memory+spilled values) sorted) */
    private final TripleLongTapeIterator mTapeIterator;
    /** the tape iterator that iterates only the in memory values */
    private final TripleLongTapeIterator mMemoryIterator;
    /** the iterator that iterates over the spilled values */
    private final LongMultiInputIterator mDiskInputIterator;
    /** the iterator that iterates over the values in memory */
    private final LongMultiInputIterator mMemoryInputIterator;
    /** the skipping/indexing iterator for the spilled/disk values */
    private final TripleLongSkippingIterator mDiskIndexIterator;
    /** the skipping/indexing iterator for the values in memory */
    private final TripleLongSkippingIterator mMemoryIndexIterator;
    /** the iterator holding the new values/blobs that are going to be spilled */
    private final LongMultiInputIterator mLongValuesInputIterator;
    /** the iterator holding the spilled values and in memory values combined */
    private final LongMultiInputIterator mDiskToMemoryDualIterator;
    /** the iterator holding the new values/blobs and the spilled values combined */
    private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

    /**
     * The order of the assignments matters: the heap sorter needs the sort order, the value
     * iterator needs the context, and the dual and tape iterators need the input iterators created
     * before them.
     */
    public TripleLongSpillingSupportedSortableArrayImpl(final TripleLongSortableMemoryTape theMemorySortableTape,
                                                        final DefaultFileReader theFileReader,
                                                        final DefaultFileWriter theFileWriter,
                                                        final int theSpillingBufferSize,
                                                        final SortOrder theDirection,
                                                        final TripleLongSortOrder theSortOrder,
                                                        final OperationTracker theOperationTracker) {
        // The base constructor must run first, since it provides the memory and disk indexes, the
        // tape file reader, the tape area and the memory context used below.
        super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theDirection, theOperationTracker);
        mSortOrder = theSortOrder;
        mHeapSorter = createHeapSorter();
        mLongContext = new TripleLongContextImpl();
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
        // The disk skipping iterator reads through the base's tape file reader, while the disk
        // input iterator on the next line reads through the reader passed to this constructor.
        mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);
        mMemoryInputIterator = createMemoryInputIterator();
        mDiskInputIterator = createDiskInputIterator(theFileReader);
        mMemoryIterator = new TripleLongMemoryIterator(mMemoryInputIterator);
        // The disk input iterator is shared by this dual iterator and by the spilling dual
        // iterator below, so both read from the same object.
        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);
        mLongValuesInputIterator = createLongBlobIterator();
        mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);
    }

    /**
     * The three values form one record, which is sorted together with the already spilled values
     * and written to a new spill file through the spilling output collector.
     */
    @Override
    public void spillLongs(final long theLongValue,
                           final long theLongValue2,
                           final long theLongValue3) {
        try {
            mOperationTracker.onStart(OperationType.SPILLING);

            final TripleLongHeapSorter aHeapSorter = getHeapSorter();
            // The sorter is shared with the tape iterator, so its chunk size and its input and
            // output are set again on every spill before any assembly starts.
            aHeapSorter.setChunkSize(mSortingChunkSize);
            aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);
            // A file is obtained in the memory context's spilling directory, and the start and
            // done hooks are called with that file around the write.
            final File aFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());
            try {
                onSpillingStarted(aFile);
                // The record goes into the context only after the sorter is reset and before
                // assembly, because the value iterator reads these three fields when the sorter
                // pulls from it. The second and third arguments map to setLongValue1 and
                // setLongValue2.
                mLongContext.setLongValue(theLongValue);
                mLongContext.setLongValue1(theLongValue2);
                mLongContext.setLongValue2(theLongValue3);
                aHeapSorter.assembleAll();
            } finally {
                // This is in a finally block, so the done hook runs even when assembly throws.
                onSpillingDone(aFile);
            }
        } finally {
            // Every start notice for spilling is matched by a done notice, including when an
            // exception leaves the method.
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    protected TripleLongHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected LongMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected LongMultiInputIterator getDiskInputIterator() {
        return mDiskInputIterator;
    }

    @Override
    protected LongMultiInputIterator getMemoryInputIterator() {
        return mMemoryInputIterator;
    }

    @Override
    protected TripleLongSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected TripleLongSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
    }

    /**
     * Each collected triple is written to the base's tape file writer and counted on the tape area
     * and the tracker.
     */
    @Override
    protected TripleLongOutputCollector createSpillingOutputCollector(final OperationTracker theOperationTracker) {
        return new TripleLongOutputCollectorImpl(theOperationTracker);
    }

    @Override
    protected TripleLongTapeIterator tapeIterator() {
        return mTapeIterator;
    }

    /**
     * Returns the shared disk skipping iterator. Use newDiskIndexIterator when a separate instance
     * is needed.
     */
    @Override
    protected TripleLongTapeIterator diskIndexIterator() {
        return getDiskIndexIterator();
    }

    /**
     * creates a new instance of the heap sorter
     * @return TripleLongHeapSorter
     */
    @Override
    protected TripleLongHeapSorter createHeapSorter() {
        // Uses the direction and the triple sort order, so the sorting matches the order the
        // searchers assume.
        return new TripleLongHeapSorter(mDirection, mSortOrder);
    }

    @Override
    protected TripleLongTapeIterator memoryIndexIterator() {
        return getMemoryIndexIterator();
    }

    @Override
    protected TripleLongTapeIterator newDiskIndexIterator() {
        return createDiskIndexIterator();
    }

    @Override
    protected TripleLongTapeIterator newMemoryIndexIterator() {
        return createMemoryIndexIterator();
    }

    /**
     * A new file reader with the spilling buffer size is used for both the index and the iterator,
     * so reading with this iterator does not move the shared reader's position.
     */
    @Override
    protected TripleLongSkippingIterator createDiskIndexIterator() {
        final DefaultFileReader aFileReader = new DefaultFileReader(mSpillingBufferSize);
        return createDiskSkippingIterator(createDiskIndex(aFileReader), aFileReader);
    }

    @Override
    protected TripleLongSkippingIterator createMemoryIndexIterator() {
        // Builds a new memory index from a new index accessor instead of reusing the shared memory
        // index.
        return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
    }

    /**
     * Produces the single record held in the shared context. It is the left input of the spilling
     * dual iterator.
     */
    private LongMultiInputIterator createLongBlobIterator() {
        return new TripleLongValueIterator<>(mLongContext);
    }


    @Override
    protected TripleLongTapeIterator createTapeIterator(final TripleLongHeapSorter theHeapSorter,
                                                        final LongMultiInputIterator theDiskToMemoryDualIterator,
                                                        final DefaultFileReader theFileReader) {
        // Reads the combined disk and memory values through the heap sorter into the tape area,
        // using the given file reader for the disk side.
        return new TripleLongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
    }

    @Override
    protected TripleLongTapeIterator createMemoryIterator(final LongMultiInputIterator theMemoryInputIterator) {
        return new TripleLongMemoryIterator(theMemoryInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDualInputIterator(final LongMultiInputIterator theLeftInputIterator,
                                                             final LongMultiInputIterator theRightInputIterator) {
        // Combines two input iterators into one input, with the left argument first and the right
        // argument second.
        return new TripleLongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
    }

    @Override
    protected LongMultiInputIterator createDiskInputIterator(final DefaultFileReader theFileReader) {
        // Reads records of three longs from the spilled data through the given reader.
        return new TripleLongDiskInputIterator(theFileReader);
    }

    @Override
    protected LongMultiInputIterator createMemoryInputIterator() {
        // Reads the records held in the tape area of the memory context.
        return new TripleLongInputIterator(mTapeArea, mMemoryContext);
    }

    /**
     * The addressable iterator and the disk searcher get the same reader, so seeks and reads
     * during a search go through one file position.
     */
    private TripleLongSkippingIterator createDiskSkippingIterator(final BinaryIndex theBinaryIndex, final DefaultFileReader theFileReader) {
        return new TripleLongSkippingTapeIterator(createDiskAddressableTapeIterator(theFileReader),
                                                  createDiskSearcher(theFileReader), theBinaryIndex);
    }

    private TripleLongSkippingIterator createMemorySkippingIterator(final BinaryIndex theBinaryIndex) {
        return new TripleLongSkippingTapeIterator(createMemoryAddressableTapeIterator(), createMemorySearcher(), theBinaryIndex);
    }

    /**
     * The searchers use the same direction and sort order as the sorter, so a binary search runs
     * over the data in the order it was stored.
     */
    private TripleLongSortedArrayBinarySearcher createMemorySearcher() {
        return new TripleLongBinarySearcher(mDirection, mSortOrder);
    }

    private TripleLongSortedArrayBinarySearcher createDiskSearcher(final DefaultFileReader theFileReader) {
        return new TripleLongDiskBinarySearcher(mDirection, mSortOrder, theFileReader, mTapeArea);
    }

    private TripleLongAddressableTapeIterator createDiskAddressableTapeIterator(final DefaultFileReader theFileReader) {
        return new TripleLongDiskAddressableTapeIterator(theFileReader);
    }

    private TripleLongAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new TripleLongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
    }

    /**
     * Releases the sorter and each iterator held in a field. The sort order and the context hold
     * no disposable state here.
     */
    @Override
    public void dispose() {
        mHeapSorter.dispose();
        mTapeIterator.dispose();
        mMemoryIterator.dispose();
        mDiskIndexIterator.dispose();
        mMemoryIndexIterator.dispose();
        mDiskInputIterator.dispose();
        mMemoryInputIterator.dispose();
        mLongValuesInputIterator.dispose();
        mDiskToMemoryDualIterator.dispose();
        mLongValuesToSpilledDualIterator.dispose();
    }

    /**
     * Returns the memory-only tape iterator built in the constructor.
     */
    @Override
    protected TripleLongTapeIterator getMemoryIterator() {
        return mMemoryIterator;
    }

    /**As part of the output collector spilling process this class takes the
     * sorted values and saves them into the disk/file */
    class TripleLongOutputCollectorImpl implements TripleLongOutputCollector {
        /** the tracker that logs the operations */
        private final OperationTracker mOperationTracker;

        /**
         * Create a new instance.
         * @param theOperationTracker the tracker that is notified about spilled bytes
         */
        public TripleLongOutputCollectorImpl(final OperationTracker theOperationTracker) {
            // The tracker is resolved once here and kept for the life of the collector.
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        /**
         * A record is written to the file as three consecutive longs in argument order. Readers
         * expect this exact layout of 24 bytes per record.
         */
        @Override
        public void collect(final long theLongValue1,
                            final long theLongValue2,
                            final long theLongValue3) {
            mTapeFileWriter.writeLong(theLongValue1);
            mTapeFileWriter.writeLong(theLongValue2);
            mTapeFileWriter.writeLong(theLongValue3);
            // three longs of 8 bytes each
            mTapeArea.get().incrementTotalSpilledBytes(24L);
            // Reports the same 24 bytes to the tracker that were just added to the tape area's
            // spilled total.
            mOperationTracker.onSpilling(24L);
        }
    }
}
