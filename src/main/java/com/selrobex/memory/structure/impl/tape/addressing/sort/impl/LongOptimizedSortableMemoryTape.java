/*
 * Sorts a tape of 16-byte entries by a long key, choosing an in-place sorter when it can. When the
 * block size is a multiple of 16 and the comparator is absent or LongComparator.DEFAULT, each sort
 * builds a SingleLongSorter that compares and swaps entries directly inside the tape's block
 * chain. Otherwise a LongOptimizedByteAccessorSorter built once in the constructor sorts through
 * the byte accessor. Both paths set the memory-index flag afterwards. dispose closes the
 * superclass resources, the memory-block sorter and the together sorter.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.memory.memoryblock.DefaultMemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.LongOptimizedSortableTape;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.BaseQuickSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedByteAccessorSorter;
import com.selrobex.memory.structure.sort.sorters.quick.LongOptimizedMemoryBlockSorter;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

public final class LongOptimizedSortableMemoryTape
    extends BaseConventionalSortableMemoryTape<LongOptimizedMemoryBlockSorter, LongOptimizedByteAccessorSorter, LongComparator>
    implements LongOptimizedSortableTape {

    /**
     * Supplies the quicksort hooks over entries stored in the blocks: readCurrent captures the
     * pivot key, the two comparisons test against it, and swap exchanges whole entries.
     */
    private static final class SingleLongSorter extends BaseQuickSorter {

        private long mPivotLongValue;

        private final SortOrder mSortOrder;

        private final DefaultMemoryBlockChain mChain;

        private final int mBlockSizeMask;
        private final int mBlockSizeBitPosition;

        /**
         * Entries never straddle a block boundary when the block size is a multiple of 16; a
         * 4096-byte block passes, while a 1000-byte block leaves 8 over and fails. Only natural
         * long order is handled, so any other comparator rules this sorter out.
         */
        static boolean usable(MemoryContext theMemoryContext, LongComparator theLongComparator) {
            return theMemoryContext.getBlockSize() % 16 == 0 && ((theLongComparator == null) || (theLongComparator == LongComparator.DEFAULT));
        }

        SingleLongSorter(SortOrder theSortOrder, OperationTracker theOperationTracker, MemoryBlockChain theDataMemoryBlockChain) {
            super();
            mSortOrder = theSortOrder;
            // The cast fails with ClassCastException for any other chain type.
            mChain = (DefaultMemoryBlockChain) theDataMemoryBlockChain;
            mOperationTracker = theOperationTracker;
            mBlockSizeMask = mChain.getMemoryContext().getBlockSizeMask();
            mBlockSizeBitPosition = mChain.getMemoryContext().getBlockSizeBitPosition();
            // Passing null here checks only the block alignment; the tape constructor already
            // tested the comparator before choosing this path.
            Preconditions.checkState(usable(mChain.getMemoryContext(), null), "sort index entries do not align with block size");
        }

        /**
         * @param theSourcePosition position inside Source
         * @return block offset
         */
        private int blockOffset(long theSourcePosition) {
            return Utilities.maskLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeMask);
        }

        /**
         * @param theSourcePosition position inside Source
         * @return block index/relative index
         */
        private int blockIndex(long theSourcePosition) {
            return Utilities.divideLongPowerOfTwoAsInt(theSourcePosition, mBlockSizeBitPosition);
        }

        private long longValue(long theIndex) {
            final long aAddress = addressOfIndex(theIndex);
            // If the context describes 4096-byte blocks, with bit position 12 and mask 4095,
            // address 8200 gives block 2 and offset 8.
            final int aBlockIndex = blockIndex(aAddress);
            final int aSrcOffset = blockOffset(aAddress);
            assert (mChain.getMemoryContext().getBlockSize() >= aSrcOffset + 8);
            // The key is the second long of the entry, at offset 8; the first long moves with it
            // only through swap.
            return mChain.get(aBlockIndex).getLong(aSrcOffset + 8);
        }

        private long addressOfIndex(long theIndex) {
            // Scales the entry index to a byte address with the power-of-two argument 4, the same
            // value slotSizeBitPosition reports.
            return Utilities.multiplyLongPowerOfTwoAsLong(theIndex, 4);
        }

        @Override
        protected boolean isLessThanCurrent(long theIndex) {
            long aIndexValue = longValue(theIndex);
            // For DESC both comparisons are mirrored, so the base partitioning yields descending
            // order unchanged; with pivot 5 and value 3, ASC reports less-than while DESC reports
            // greater-than.
            if (mSortOrder == SortOrder.ASC) {
                return aIndexValue < mPivotLongValue;
            } else {
                return aIndexValue > mPivotLongValue;
            }
        }

        @Override
        protected boolean isGreaterThanCurrent(long theIndex) {
            long aIndexValue = longValue(theIndex);
            if (mSortOrder == SortOrder.ASC) {
                return aIndexValue > mPivotLongValue;
            } else {
                return aIndexValue < mPivotLongValue;
            }
        }

        @Override
        protected void readCurrent(long theIndex) {
            mPivotLongValue = longValue(theIndex);
        }

        @Override
        protected void swap(long theIndex1, long theIndex2) {
            final long aAddress1 = addressOfIndex(theIndex1);
            final long aAddress2 = addressOfIndex(theIndex2);

            final MemoryBlock aMemoryBlock1 = mChain.get(blockIndex(aAddress1));
            final MemoryBlock aMemoryBlock2 = mChain.get(blockIndex(aAddress2));

            final int aBlockOffset1 = blockOffset(aAddress1);
            final int aBlockOffset2 = blockOffset(aAddress2);

            // Both longs of the second entry are saved first because the next two writes overwrite
            // them; swapping an index with itself writes the same values back.
            final long aVal1 = aMemoryBlock2.getLong(aBlockOffset2);
            final long aVal2 = aMemoryBlock2.getLong(aBlockOffset2 + 8);

            aMemoryBlock2.putLong(aBlockOffset2, aMemoryBlock1.getLong(aBlockOffset1));
            aMemoryBlock2.putLong(aBlockOffset2 + 8, aMemoryBlock1.getLong(aBlockOffset1 + 8));

            aMemoryBlock1.putLong(aBlockOffset1, aVal1);
            aMemoryBlock1.putLong(aBlockOffset1 + 8, aVal2);
        }
    }

    private final SortOrder mSortOrder;
    private final LongComparator mLongComparator;
    private final LongOptimizedMemoryBlockSorter mQuickSorter;
    /**
     * Null exactly when SingleLongSorter is usable, and sortMemoryBlocksDataTogether tests this to
     * pick its path.
     */
    private final LongOptimizedByteAccessorSorter mTogetherSorter;

    public LongOptimizedSortableMemoryTape(MemoryBlockAddressArea theMemoryBlockAddressArea,
                                           MemoryContext theMemoryContext,
                                           MemoryBlockChainFactory theMemoryBlockChainFactory,
                                           Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                           SortOrder theSortOrder,
                                           LongComparator theLongComparator) {
        super(theMemoryBlockAddressArea,
                theMemoryContext,
                theMemoryBlockChainFactory,
                theDataMemoryBlockChainSupplier);
        // If anything below throws, dispose releases whatever was already built before the
        // exception is rethrown.
        try {
            mSortOrder = theSortOrder;
            mLongComparator = theLongComparator;
            // This must follow the two assignments above, because createQuickSorter reads
            // mSortOrder and mLongComparator.
            mQuickSorter = createQuickSorter(theDataMemoryBlockChainSupplier);
            if (SingleLongSorter.usable(mMemoryContext, mLongComparator)) {
                mTogetherSorter = null;
            } else {
                mTogetherSorter = new LongOptimizedByteAccessorSorter(mMemoryContext,
                                                                          mDataMemoryBlockChainSupplier,
                                                                          mMemoryBlockChainFactory,
                                                                          mSortOrder,
                                                                          mLongComparator);
            }
        } catch (Throwable e) {
            dispose();
            throw e;
        }
    }

    @Override
    protected LongOptimizedMemoryBlockSorter getQuickSorter() {
        return mQuickSorter;
    }

    @Override
    protected LongOptimizedByteAccessorSorter getTogetherQuickSorter() {
        // Always null; the sort override below uses mTogetherSorter directly instead of this
        // method.
        return null;
    }

    @Override
    protected int slotSizeBitPosition() {
        // 4 bits gives 16-byte slots, matching the alignment test in SingleLongSorter.usable.
        return 4;
    }

    private LongOptimizedMemoryBlockSorter createQuickSorter(Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier) {
        return new LongOptimizedMemoryBlockSorter(mMemoryContext,
                                                  theDataMemoryBlockChainSupplier,
                                                  mMemoryBlockChainFactory,
                                                  mSortOrder,
                                                  mLongComparator);
    }

    @Override
    public void dispose() {
        // Superclass resources are closed first, then both sorters; mTogetherSorter is null when
        // the in-place path was chosen.
        AutoCloser.close(super::dispose, Disposables.asCloseable(mQuickSorter), Disposables.asCloseable(mTogetherSorter));
    }

    @Override
    public void sortMemoryBlocksDataTogether(OperationTracker theOperationTracker) {
        if (isEmpty()) {
            return;
        }
        if (!isMemoryIndexBuilt()) {
            final long aMemoryElementsCount = getMemoryElementsCount();
            if (aMemoryElementsCount > 0) {
                if (mTogetherSorter == null) {
                    SingleLongSorter aSingleLongSorter = null;
                    try {
                        // A fresh sorter is made on each call over the tape's current block chain,
                        // so it sees the chain as it is at sort time.
                        aSingleLongSorter = new SingleLongSorter(mSortOrder, theOperationTracker, mTapeArea.get());
                        aSingleLongSorter.sort(0, aMemoryElementsCount);
                    } finally {
                        // The finally block disposes the sorter even when sorting throws.
                        Disposables.disposeIf(aSingleLongSorter);
                    }
                } else {
                    // Points the sorter at the tape accessor and tracker before sorting, as the
                    // base class does.
                    mTogetherSorter.gotoSource(mDataMemoryBlockChainAccessor, theOperationTracker);
                    mTogetherSorter.sort(0, aMemoryElementsCount);
                }
                // The flag is set only after a sort completes, so an exception leaves the index
                // marked unbuilt.
                setMemoryIndexByte();
            }
            mBarrier = true;
        }
    }
}
