package com.selrobex.memory.structure.impl.array.sorted.spilling.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileReader;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.ConventionalOutputCollector;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.BaseIndexOutputCollector;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.MemoryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.ByteReaderIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.DefaultConventionalSortableArrayIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.BaseConventionalSkippingTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.SorterLongOptimizedSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.ConventionalMemoryAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.DiskAddressableTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.spilling.LongOptimizedConventionalSpillingSupportedSortableArray;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.search.LongOptimizedBinarySearcher;
import com.selrobex.memory.structure.search.LongOptimizedDiskBinarySearcher;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.GenericMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.ConventionalLongOptimizedInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.DiskConventionalLongMultiInputIterator;
import com.selrobex.memory.structure.sort.iterator.impl.longiterator.DualConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.structure.sort.sorters.heap.ConventionalLongOptimizedHeapSorter;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Spilling-supported sortable array whose elements are compared by a long value read at a configurable offset
 */
public final class SpillingSupportedLongOptimizedSortableArrayImpl extends
        BaseConventionalSpillingSupportedSortableArray<
        ConventionalLongOptimizedMultiInputIterator,
        ConventionalOutputCollector<TapeElementInput>,
        ConventionalLongOptimizedHeapSorter,
        SorterLongOptimizedSkippingIterator,
        LongComparator,
        LongOptimizedSortableTape> implements LongOptimizedConventionalSpillingSupportedSortableArray {

    private final DefaultConventionalSortableArrayIterator mTapeIterator;
    private final ConventionalLongOptimizedHeapSorter mHeapSorter = createHeapSorter();

    private final DefaultSkippingTapeIterator mDiskIndexIterator;
    private final ConventionalLongOptimizedMultiInputIterator mBlobInputIterator;
    private final ConventionalLongOptimizedMultiInputIterator mDiskInputIterator;
    private final ConventionalLongOptimizedMultiInputIterator mMemoryInputIterator = createMemoryInputIterator(mMemoryContext);
    private final ConventionalOutputCollector<TapeElementInput> mIndexOutputCollector;
    private final ConventionalLongOptimizedMultiInputIterator mDiskToMemoryDualIterator;
    private final ConventionalLongOptimizedMultiInputIterator mBlobToSpilledDualIterator;
    private long mCompareLongIndex;
    private long mCachedCompareLong;

    public SpillingSupportedLongOptimizedSortableArrayImpl(final LongOptimizedSortableTape theMemorySortableTape,
                                                           final DefaultFileReader theAddressingFileReader,
                                                           final DefaultFileWriter theAddressingFileWriter,
                                                           final DefaultFileReader theDataFileReader,
                                                           final DefaultFileWriter theDataFileWriter,
                                                           final int theSpillingBufferSize,
                                                           final SortOrder theDirection,
                                                           final LongComparator theComparator,
                                                           final OperationTracker theOperationTracker) {
        super(theMemorySortableTape, theAddressingFileReader, theAddressingFileWriter, theDataFileReader, theDataFileWriter,
              theSpillingBufferSize, theDirection, theComparator, theOperationTracker);
        mDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, theDataFileReader, mMemoryContext);
        mDiskIndexIterator = createDiskSkippingIterator(mMemoryContext, mDiskInputIterator, mDiskIndex, mDataFileReader);
        mIndexOutputCollector = new LongOptimizedIndexOutputCollector((ConventionalOutputCollector) mSpillingOutputCollector, mTapeFileWriter, theOperationTracker);
        mDiskToMemoryDualIterator = createDualInputIterator(mDiskInputIterator, mMemoryInputIterator);
        mTapeIterator = new DefaultConventionalSortableArrayIterator(mHeapSorter, mDiskToMemoryDualIterator, mDataMemoryBlockChainSupplier, mDataFileReader);
        mBlobInputIterator = createByteReaderIterator(mReaderObjectSupplier);
        mBlobToSpilledDualIterator = createDualInputIterator(mBlobInputIterator, mDiskInputIterator);
    }

    private ConventionalLongOptimizedHeapSorter createHeapSorter() {
        return new ConventionalLongOptimizedHeapSorter(mDirection, mComparator);
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> createSpillingOutputCollector(final OperationTracker theOperationTracker) {
        return new BaseConventionalSpillingSupportedSortableArray.SpillingOutputCollector(theOperationTracker);
    }

    @Override
    public TapeIterator getTapeIterator() {
        if (isDataSpilled()) {
            if (!mMemorySortableTape.isMemoryIndexBuilt()) {
                mMemorySortableTape.buildMemorySortedIndex(mOperationTracker);
            }

            mTapeIterator.reset();

            return mTapeIterator;
        } else {
            return (TapeIterator) getSkippingTapeIterator();
        }
    }

    @Override
    public TapeIterator createTapeIterator() {
        if (isDataSpilled()) {
            if (!mMemorySortableTape.isMemoryIndexBuilt()) {
                synchronized (mLock) {
                    if (!mMemorySortableTape.isMemoryIndexBuilt()) {
                        mMemorySortableTape.buildMemorySortedIndex(mOperationTracker);
                    }
                }
            }

            final FileReader aDataFileReader = new DefaultFileReader(mSpillingBufferSize);

            final ConventionalLongOptimizedMultiInputIterator aDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, aDataFileReader, mMemoryContext);
            aDiskInputIterator.setComparableLongOffset(mCompareLongIndex);
            final ConventionalLongOptimizedMultiInputIterator aMemoryInputIterator = createMemoryInputIterator(mMemoryContext);
            aMemoryInputIterator.setComparableLongOffset(mCompareLongIndex);
            final ConventionalLongOptimizedMultiInputIterator aDiskToMemoryDualIterator = createDualInputIterator(aDiskInputIterator, aMemoryInputIterator);
            final DefaultConventionalSortableArrayIterator<ConventionalLongOptimizedMultiInputIterator, ConventionalLongOptimizedHeapSorter> aTapeIterator =
                    new DefaultConventionalSortableArrayIterator<>(createHeapSorter(), aDiskToMemoryDualIterator, mDataMemoryBlockChainSupplier, aDataFileReader);

            aTapeIterator.reset();

            return aTapeIterator;
        } else {
            return (TapeIterator) createSkippingTapeIterator();
        }
    }

    @Override
    protected int slotSizeBitPosition() {
        return 4;
    }

    @Override
    protected ConventionalLongOptimizedHeapSorter getHeapSorter() {
        return mHeapSorter;
    }

    @Override
    protected SorterLongOptimizedSkippingIterator getDiskIndexIterator() {
        return mDiskIndexIterator;
    }

    @Override
    protected SorterLongOptimizedSkippingIterator getMemoryIndexIterator() {
        return createMemoryIndexIterator();
    }

    @Override
    protected void sortMemoryBlocksDataBeforeSpilling() {
        try {
            mOperationTracker.onStart(OperationType.SORTING);
            mMemorySortableTape.sortMemoryBlocksDataTogether(mOperationTracker);
        } finally {
            mOperationTracker.onDone(OperationType.SORTING);
        }
    }

    @Override
    protected SorterLongOptimizedSkippingIterator createDiskIndexIterator() {
        final FileReader aDataFileReader = new DefaultFileReader(mSpillingBufferSize);
        final FileReader aTapeFileReader = new DefaultFileReader(mSpillingBufferSize);
        final GenericMultiInputIterator aDiskInputIterator = createDiskInputIterator(mMemoryBlockChainFactory, aDataFileReader, mMemoryContext);
        return createDiskSkippingIterator(mMemoryContext, aDiskInputIterator, createDiskIndex(aTapeFileReader), aDataFileReader);
    }

    @Override
    protected SorterLongOptimizedSkippingIterator createMemoryIndexIterator() {
        return createMemorySkippingIterator(new MemoryIndex(createMemoryIndexAccessor(), mDataMemoryBlockChainSupplier));
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator createByteReaderIterator(final ObjectSupplier<ByteReader> theReaderObjectSupplier) {
        return new ByteReaderIterator(mMemoryContext, theReaderObjectSupplier);
    }

    @Override
    protected ConventionalOutputCollector<TapeElementInput> getIndexOutputCollector() {
        return mIndexOutputCollector;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getDualInputIterator() {
        return mDiskToMemoryDualIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getDiskInputIterator() {
        return mDiskInputIterator;
    }

    @Override
    public void setComparableLongOffset(final long theOffset) {
        mCompareLongIndex = theOffset;
        mBlobInputIterator.setComparableLongOffset(theOffset);
        mDiskInputIterator.setComparableLongOffset(theOffset);
        mMemoryInputIterator.setComparableLongOffset(theOffset);
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getBlobInputIterator() {
        return mBlobInputIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getBlobToSpilledDualIterator() {
        return mBlobToSpilledDualIterator;
    }

    @Override
    protected ConventionalLongOptimizedMultiInputIterator getMemoryInputIterator() {
        return mMemoryInputIterator;
    }

    @Override
    public void dispose() {
        AutoCloser.close(() -> super.dispose(),
                         mHeapSorter::dispose,
                         mTapeIterator::dispose,
                         mDiskIndexIterator::dispose,
                         mBlobInputIterator::dispose,
                         mDiskInputIterator::dispose,
                         mIndexOutputCollector::reset,
                         mMemoryInputIterator::dispose,
                         mDiskToMemoryDualIterator::dispose,
                         mBlobToSpilledDualIterator::dispose);
    }

    private ConventionalLongOptimizedMultiInputIterator createDiskInputIterator(final MemoryBlockChainFactory theFactory,
                                                             final FileReader theDiskInput,
                                                             final MemoryContext theMemoryContext) {
        return new DiskConventionalLongMultiInputIterator(theFactory, theDiskInput, theMemoryContext);
    }

    private ConventionalLongOptimizedMultiInputIterator createDualInputIterator(final ConventionalLongOptimizedMultiInputIterator theLeftProvider,
                                                                                final ConventionalLongOptimizedMultiInputIterator theRightProvider) {
        return new DualConventionalLongOptimizedMultiInputIterator(theLeftProvider, theRightProvider);
    }

    private SorterLongOptimizedSkippingIterator createMemorySkippingIterator(final BinaryIndex theBinaryMemoryIndex) {
        if (FastSkippingTapeIterator.usable(mMemoryContext, mComparator, mDirection) && mTapeArea.get() != null) {
            return new FastSkippingTapeIterator(mDataMemoryBlockChainSupplier.get(), mTapeArea.get(), mDirection,  mMemorySortableTape.getMemoryElementsCount());
        } else {
            return new DefaultSkippingTapeIterator(
                    createMemoryAddressableTapeIterator(),
                    createMemoryBinarySearcher(),
                    theBinaryMemoryIndex
            );
        }
    }

    private ConventionalLongOptimizedMultiInputIterator createMemoryInputIterator(final MemoryContext theMemoryContext) {
        return new ConventionalLongOptimizedInputIterator(mDataMemoryBlockChainSupplier, mTapeArea, theMemoryContext);
    }

    private LongOptimizedBinarySearcher createMemoryBinarySearcher() {
        return new LongOptimizedBinarySearcher(mDirection, mComparator);
    }

    private ConventionalMemoryAddressableTapeIterator createMemoryAddressableTapeIterator() {
        return new ConventionalMemoryAddressableTapeIterator(mMemoryContext, mTapeArea, mDataMemoryBlockChainSupplier,
                16, slotSizeBitPosition());
    }

    private DefaultSkippingTapeIterator createDiskSkippingIterator(final MemoryContext theMemoryContext,
                                                          final GenericMultiInputIterator theDiskInputIterator,
                                                          final BinaryIndex theBinaryDiskIndex,
                                                          final FileReader theDataFileReader) {
        return new DefaultSkippingTapeIterator(createDiskAddressableTapeIterator(theDiskInputIterator, theBinaryDiskIndex, theDataFileReader),
                                        createLongDiskBinarySearcher(theMemoryContext, theDataFileReader), theBinaryDiskIndex);
    }

    private LongOptimizedDiskBinarySearcher createLongDiskBinarySearcher(final MemoryContext theMemoryContext, final FileReader theFileReader) {
        return new LongOptimizedDiskBinarySearcher(theMemoryContext, theFileReader, mDataMemoryBlockChainSupplier, mMemoryBlockChainFactory, mDirection, mComparator);
    }

    private DiskAddressableTapeIterator<TapeElementInput, TapeElementInputFactory<TapeElementInput>> createDiskAddressableTapeIterator(GenericMultiInputIterator theDiskInputIterator, BinaryIndex theBinaryIndex, FileReader theFileReader) {
        return new DiskAddressableTapeIterator<>(theDiskInputIterator, theBinaryIndex, theFileReader);
    }

    private void readComparingLong(ByteReader theDataReader) throws IOException {
        theDataReader.setPosition(mCompareLongIndex);
        mCachedCompareLong = theDataReader.readLong();
        theDataReader.setPosition(0);
    }

    private final class LongOptimizedIndexOutputCollector extends BaseIndexOutputCollector {

        public LongOptimizedIndexOutputCollector(ConventionalOutputCollector<TapeElementInput> theBaseCollector, FileWriter theIndexWriter, OperationTracker theOperationTracker) {
            super(theBaseCollector, theIndexWriter, theOperationTracker);
        }

        @Override
        public void collectIndex(TapeElementInput theTapeElementInput) throws IOException {
            readComparingLong(theTapeElementInput);
            super.collectIndex(theTapeElementInput);
            mIndexWriter.writeLong(mCachedCompareLong);
        }
    }

    /**
     * Iterates over 16-byte memory slots: data block index (int), data block offset (int) and the compared long value.
     */
    private static final class FastSkippingTapeIterator extends BaseConventionalTapeIterator<TapeElementInput> implements SorterLongOptimizedSkippingIterator {
        private final DefaultMemoryBlockChain mDataMemoryChain;
        private final DefaultMemoryBlockChain mAddressingMemoryChain;
        private final DefaultTapeElementInputFactory mTapeElementInputFactory;
        private final int mBlockSizeMask;
        private final int mBlockSizeBitPosition;
        private final SortOrder mSortOrder;

        private final long mSlotCount;
        private long mCurrentSlotNumber;

        public FastSkippingTapeIterator(MemoryBlockChain theDataMemoryChain, MemoryBlockChain theAddressingChain, SortOrder theOrder, long theSlotCount) {
            Preconditions.checkNotNull(theDataMemoryChain, "Data memory chain cannot be null");
            Preconditions.checkNotNull(theAddressingChain, "Addressing memory chain cannot be null");
            mDataMemoryChain = (DefaultMemoryBlockChain) theDataMemoryChain;
            mAddressingMemoryChain = (DefaultMemoryBlockChain) theAddressingChain;
            mTapeElementInputFactory = new DefaultTapeElementInputFactory(mDataMemoryChain.getMemoryContext());
            mBlockSizeMask = mAddressingMemoryChain.getMemoryContext().getBlockSizeMask();
            mBlockSizeBitPosition = mAddressingMemoryChain.getMemoryContext().getBlockSizeBitPosition();
            mSortOrder = theOrder;
            mSlotCount = theSlotCount;
        }

        static boolean usable(MemoryContext ctx, LongComparator theComparator, SortOrder theOrder) {
            return ctx.getBlockSize() % 16 == 0 && (theComparator == null || theComparator == LongComparator.DEFAULT);
        }

        @Override
        public boolean hasNext0() {
            return mCurrentSlotNumber < mSlotCount;
        }

        @Override
        protected TapeElementInput next0() {
            long aAddress = addressOfIndex(mCurrentSlotNumber++);
            final long offset = blockOffset(aAddress);
            MemoryBlock block = mAddressingMemoryChain.get(blockIndex(aAddress));
            final int dataBlockIndex = block.getInt(offset);
            final int dataBlockOffset = block.getInt(offset + Integer.BYTES);

            return mTapeElementInputFactory.createMemoryInput(mDataMemoryChain, dataBlockOffset, dataBlockIndex);
        }

        @Override
        protected void reset0() {
            mCurrentSlotNumber = 0;
        }

        @Override
        protected void close0() {
            mCurrentSlotNumber = mSlotCount;
        }

        @Override
        public void dispose0() {
            mCurrentSlotNumber = mSlotCount;
            mTapeElementInputFactory.dispose();
        }

        @Override
        public boolean skipTo(final long theValue) {
            if (mCurrentSlotNumber >= mSlotCount) {
                return false;
            }

            final long slotNumber = SearchUtils.binarySearch(mCurrentSlotNumber, mSlotCount, false, false, mSortOrder, slot ->
                    Long.compare(theValue, cmpValue(slot))
            );

            if (slotNumber == SearchUtils.SEARCH_RESULT_NOT_FOUND) {
                mCurrentSlotNumber = mSlotCount;

                return false;
            } else if (slotNumber != SearchUtils.SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE) {
                assert slotNumber >= 0 && slotNumber < mSlotCount : "out of range - slotNumber = " + slotNumber;
                // the slot found does not precede theValue in the array's order
                assert (mSortOrder == SortOrder.DESC ? cmpValue(slotNumber) <= theValue : cmpValue(slotNumber) >= theValue)
                        : "expected " + theValue + " but got " + cmpValue(slotNumber);

                mCurrentSlotNumber = slotNumber;
            }

            return hasNext0();
        }

        private long addressOfIndex(final long slot) {
            return Utilities.multiplyLongPowerOfTwoAsLong(slot, 4);
        }

        private int blockOffset(final long theSourcePosition) {
            return Utilities.maskLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeMask);
        }

        private int blockIndex(final long theSourcePosition) {
            return Utilities.divideLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeBitPosition);
        }


        private long slotValue(long theSlot, long theOffset) {
            final long aAddress = addressOfIndex(theSlot);

            MemoryBlock aMemoryBlockForPosition = mAddressingMemoryChain.get(blockIndex(aAddress));
            return aMemoryBlockForPosition.getLong(blockOffset(aAddress) + theOffset);
        }

        private long cmpValue(long theSlot) {
            return slotValue(theSlot, 8);
        }
    }

    private static final class DefaultSkippingTapeIterator extends
            BaseConventionalSkippingTapeIterator<LongSortedArrayBinarySearcher> implements SorterLongOptimizedSkippingIterator {
        public DefaultSkippingTapeIterator(final ConventionalAddressableTapeIterator theAddressableTapeIterator,
                                    final LongSortedArrayBinarySearcher theSortedArrayBinarySearcher,
                                    final BinaryIndex theBinaryIndex) {
            super(theAddressableTapeIterator, theSortedArrayBinarySearcher, theBinaryIndex);
        }

        @Override
        public boolean skipTo(final long theValue) {
            checkOpen();

            if (mCurrentSlotNumber == Utilities.DUMMY_INDEX) {
                return false;
            }

            long aSlotNumber = mBinarySearcher.search(mCurrentSlotNumber, theValue, mBinaryIndex.slotsCount(), false);

            return handleSlot(aSlotNumber);
        }

        @Override
        protected long getAddressBySlotNumber(final long theSlotNumber) {
            return Utilities.multiplyLongPowerOfTwoAsLong(theSlotNumber, 4);
        }
    }
}
