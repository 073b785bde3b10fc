/*
 * Keeps a sorted array of long values whose data lives partly in a memory tape area and partly in
 * a spill file, and wires up the pieces that read, search and spill it. The constructor builds
 * each iterator once, in dependency order, from the tape area, memory context, indexes, file
 * reader and file writer that the base class holds. Reads go through a dual iterator pairing disk
 * input with memory input, fed to a heap sorter. The same disk input iterator also sits behind a
 * second dual iterator used by spillLong. That heap sorter writes through an output collector that
 * appends longs to the spill file.
 */
package com.selrobex.memory.structure.impl.array.sorted.spilling.impl.multiple;

import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.structure.LongOutputCollector;
import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.LongTapeIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongMemoryIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongSortableArrayTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.multiple.LongValueIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongDiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple.LongSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;
import com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl.LongContextImpl;
import com.selrobex.memory.structure.impl.array.sorted.spilling.impl.BaseMultipleLongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.array.sorted.spilling.multiple.LongSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.impl.LongSortableMemoryTape;
import com.selrobex.memory.structure.search.multiple.LongBinarySearcher;
import com.selrobex.memory.structure.search.multiple.LongDiskBinarySearcher;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongDiskInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongDualMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple.LongInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.multiple.LongHeapSorter;
import com.selrobex.memory.util.SpillingUtil;

import java.io.File;

/**
 * The type parameters fix every collaborator the base class handles to its long-valued variant.
 */
public final class LongSpillingSupportedSortableArrayImpl extends BaseMultipleLongSpillingSupportedSortableArray<LongMultiInputIterator, LongOutputCollector, LongHeapSorter, LongSkippingIterator, LongTapeIterator, LongSortableMemoryTape> implements LongSpillingSupportedSortableArray {

    /**
     * Holds the single value that spillLong hands to the value iterator, so spillLong must set it
     * before any pass that reads from that iterator.
     */
    private final LongContext mLongContext;

    /**
     * Runs after the super constructor, so mDirection is already set when the sorter is built. The
     * one sorter is shared by the tape iterator and by spillLong.
     */
    private final LongHeapSorter mHeapSorter = createHeapSorter();

    private final LongTapeIterator mTapeIterator;
    private final LongTapeIterator mMemoryIterator;

    private final LongSkippingIterator mDiskIndexIterator;
    private final LongSkippingIterator mMemoryIndexIterator;

    private final LongMultiInputIterator mDiskInputIterator;
    private final LongMultiInputIterator mMemoryInputIterator;
    /**
     * Yields the long value held in mLongContext.
     */
    private final LongMultiInputIterator mLongValuesInputIterator;

    private final LongMultiInputIterator mDiskToMemoryDualIterator;
    /**
     * Shares mDiskInputIterator with mDiskToMemoryDualIterator, so both see the same underlying
     * reader state.
     */
    private final LongMultiInputIterator mLongValuesToSpilledDualIterator;

    public LongSpillingSupportedSortableArrayImpl(
            LongSortableMemoryTape theMemorySortableTape,
            DefaultFileReader theFileReader,
            DefaultFileWriter theFileWriter,
            int theSpillingBufferSize,
            SortOrder theSortOrder,
            OperationTracker theOperationTracker
    ) {
        // mMemoryIndex, mDiskIndex, mTapeFileReader, mTapeArea and mMemoryContext used below all
        // come from this call, so it must run first.
        super(theMemorySortableTape, theFileReader, theFileWriter, theSpillingBufferSize, theSortOrder, theOperationTracker);

        mLongContext = new LongContextImpl();

        // These long-lived index iterators use the base indexes and, on disk, the base tape file
        // reader. newDiskIndexIterator and newMemoryIndexIterator build separate ones instead.
        mMemoryIndexIterator = createMemorySkippingIterator(mMemoryIndex);
        mDiskIndexIterator = createDiskSkippingIterator(mDiskIndex, mTapeFileReader);

        // Input iterators are created before anything that wraps them, because the memory iterator
        // and both dual iterators take them as arguments.
        mMemoryInputIterator = createMemoryInputIterator();
        mDiskInputIterator = createDiskInputIterator(theFileReader);
        mMemoryIterator = createMemoryIterator(mMemoryInputIterator);

        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        // Receives the shared heap sorter and the same file reader as the disk input iterator.
        mTapeIterator = createTapeIterator(mHeapSorter, mDiskToMemoryDualIterator, theFileReader);

        // Built last, since the second dual iterator needs it as its left input.
        mLongValuesInputIterator = createLongBlobIterator();
        mLongValuesToSpilledDualIterator = createDualInputIterator(mLongValuesInputIterator, mDiskInputIterator);

    }

    @Override
    public void spillLong(final long theLongValue) {
        try {
            // The matching onDone sits in the outer finally, so every started spill is reported as
            // done even when sorting or file creation throws.
            mOperationTracker.onStart(OperationType.SPILLING);
            LongHeapSorter aHeapSorter = getHeapSorter();
            // Chunk size and inputs are reset on each call because the same sorter instance is
            // also wired into the tape iterator.
            aHeapSorter.setChunkSize(mSortingChunkSize);
            // Sorting draws from the one-value iterator plus the disk input and sends output to
            // the spilling collector, which writes to the tape file writer.
            aHeapSorter.resetTo(mLongValuesToSpilledDualIterator, mSpillingOutputCollector);
            File aDestinationFile = SpillingUtil.ensureFile(mMemoryContext.getSpillingDirectory());

            try {
                onSpillingStarted(aDestinationFile);
                // Set only after onSpillingStarted and right before assembleAll, since the value
                // iterator reads this context while assembling.
                mLongContext.setLongValue(theLongValue);
                aHeapSorter.assembleAll();
            } finally {
                // Runs even if assembleAll fails, so the destination file opened by
                // onSpillingStarted is always followed by the matching completion step.
                onSpillingDone(aDestinationFile);
            }
        } finally {
            mOperationTracker.onDone(OperationType.SPILLING);
        }
    }

    @Override
    protected LongHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected LongTapeIterator tapeIterator() {
        return mTapeIterator;
    }

    @Override
    protected LongTapeIterator diskIndexIterator() {
        return getDiskIndexIterator();
    }

    @Override
    protected LongHeapSorter createHeapSorter() {
        return new LongHeapSorter(mDirection);
    }

    @Override
    protected LongTapeIterator createMemoryIterator(LongMultiInputIterator theMemoryInputIterator) {
        return new LongMemoryIterator(theMemoryInputIterator);
    }

    @Override
    protected LongTapeIterator memoryIndexIterator() {
        return getMemoryIndexIterator();
    }

    @Override
    protected LongTapeIterator newDiskIndexIterator() {
        return createDiskIndexIterator();
    }

    @Override
    protected LongTapeIterator newMemoryIndexIterator() {
        return createMemoryIndexIterator();
    }

    @Override
    protected LongSkippingIterator createDiskIndexIterator() {
        // A new reader sized by mSpillingBufferSize gives this iterator its own file position,
        // separate from mTapeFileReader. The addressable iterator, the searcher and the disk index
        // built from it all share that one reader.
        DefaultFileReader theFileReader = new DefaultFileReader(mSpillingBufferSize);
        return createDiskSkippingIterator(createDiskIndex(theFileReader), theFileReader);
    }

    @Override
    protected LongSkippingIterator createMemoryIndexIterator() {
        return createMemorySkippingIterator(createMemoryIndex(createMemoryIndexAccessor()));
    }

    @Override
    protected LongSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected LongSkippingIterator getMemoryIndexIterator() {
        return mMemoryIndexIterator;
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
    protected LongMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected LongTapeIterator createTapeIterator(LongHeapSorter theHeapSorter, LongMultiInputIterator theDiskToMemoryDualIterator, DefaultFileReader theFileReader) {
        return new LongSortableArrayTapeIterator(theDiskToMemoryDualIterator, theHeapSorter, mTapeArea, theFileReader);
    }

    @Override
    protected LongMultiInputIterator createDiskInputIterator(DefaultFileReader theFileReader) {
        return new LongDiskInputIterator(theFileReader);
    }

    @Override
    protected LongMultiInputIterator createMemoryInputIterator() {
        return new LongInputIterator(mTapeArea, mMemoryContext);
    }

    @Override
    protected LongMultiInputIterator createDualInputIterator(LongMultiInputIterator theLeftInputIterator, LongMultiInputIterator theRightInputIterator) {
        return new LongDualMultiInputIterator<>(theLeftInputIterator, theRightInputIterator);
    }

    /**
     * Combines sequential access by address, a binary searcher and a binary index over the same
     * reader into one skipping iterator. The memory variant below follows the same shape.
     */
    private LongSkippingIterator createDiskSkippingIterator(BinaryIndex theBinaryIndex, DefaultFileReader theFileReader) {
        return new LongSkippingTapeIterator(
                createDiskAddressableTapeIterator(theFileReader),
                createDiskSearcher(theFileReader),
                theBinaryIndex
        );
    }

    private LongDiskAddressableTapeIterator createDiskAddressableTapeIterator(DefaultFileReader theFileReader) {
        return new LongDiskAddressableTapeIterator(theFileReader);
    }

    private LongSortedArrayBinarySearcher createDiskSearcher(DefaultFileReader theFileReader) {
        // Unlike the memory searcher, the disk searcher also needs the file reader and the tape
        // area, not just the sort direction.
        return new LongDiskBinarySearcher(theFileReader, mTapeArea, mDirection);
    }

    private LongSkippingIterator createMemorySkippingIterator(BinaryIndex theBinaryIndex) {
        return new LongSkippingTapeIterator(
                createMemoryAddressableTapeIterator(),
                createMemorySearcher(),
                theBinaryIndex
        );
    }

    private LongSortedArrayBinarySearcher createMemorySearcher() {
        return new LongBinarySearcher(mDirection);
    }

    private LongMemoryAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new LongMemoryAddressableTapeIterator(mMemoryContext, mTapeArea);
    }

    /**
     * Wraps mLongContext, so the values it yields change whenever spillLong sets a new one.
     */
    private LongMultiInputIterator createLongBlobIterator() {
        return new LongValueIterator<>(mLongContext);
    }

    @Override
    protected LongOutputCollector createSpillingOutputCollector(OperationTracker theOperationTracker) {
        return new LongOutputCollectorImpl(theOperationTracker);
    }

    @Override
    public void dispose() {
        // Disposes each of the ten components built in this class, including those that are also
        // held inside the tape iterator or a dual iterator.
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

    @Override
    protected LongTapeIterator getMemoryIterator() {
        return mMemoryIterator;
    }

    /**
     * A non-static inner class, so it writes through the outer instance's mTapeFileWriter and
     * mTapeArea.
     */
    class LongOutputCollectorImpl implements LongOutputCollector {

        private final OperationTracker mOperationTracker;

        public LongOutputCollectorImpl(OperationTracker theOperationTracker) {
            mOperationTracker = SpillingUtil.resolveTracker(theOperationTracker);
        }

        @Override
        public void collect(final long theLongValue) {
            // Each value adds Long.BYTES, which is 8, to the file, to the tape area's spilled-byte
            // total and to the tracker. Collecting three values, for example, adds 24 bytes to
            // each.
            mTapeFileWriter.writeLong(theLongValue);
            mTapeArea.get().incrementTotalSpilledBytes(Long.BYTES);
            mOperationTracker.onSpilling(Long.BYTES);
        }
    }
}
