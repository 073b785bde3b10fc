/*
 * Stores fixed-size elements of several longs directly in the tape area and sorts them in place,
 * so the sorted area is itself the memory index. Subclasses reserve room with reserveElement,
 * append the longs, then call onElementAdded. sortMemoryBlocksDataTogether runs ElementSorter over
 * the memory elements, sets the index flag, then sets mBarrier. Adding an element after a sort
 * drops the memory index.
 */
package com.selrobex.memory.structure.impl.tape.addressing.sort.impl;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.tape.MemoryBlocksDataArea;
import com.selrobex.memory.structure.impl.tape.addressing.sort.MemoryAddressingSortableTape;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.structure.sort.sorters.quick.BaseQuickSorter;
import com.selrobex.memory.structure.sort.sorters.quick.SlotBaseQuickSorter;

/**
 * A sortable tape whose elements are a fixed number of longs written one after the other in the
 * tape area: element i starts at byte i * (longs count * 8). The elements themselves are sorted in
 * place, comparing their longs in the order of the field order, then in the direction.
 */
abstract class BaseMultipleLongSortableMemoryTape
        extends BaseSortableMemoryTape<SlotBaseQuickSorter<MemoryBlockChainByteReaderWriter>, MemoryBlocksDataArea>
        implements MemoryAddressingSortableTape<MemoryBlocksDataArea> {

    protected final int mLongsCount;
    protected final SortOrder mDirection;
    /**
     * Indices of the longs of an element, in the order they decide the comparison; a long not
     * listed never affects the order. For {1, 0} the second long is compared first.
     */
    protected final int[] mFieldOrder;

    protected BaseMultipleLongSortableMemoryTape(MemoryBlocksDataArea theTapeArea,
                                                 MemoryContext theMemoryContext,
                                                 MemoryBlockChainFactory theMemoryBlockChainFactory,
                                                 int theLongsCount,
                                                 SortOrder theDirection,
                                                 int[] theFieldOrder) {
        super(theTapeArea, theMemoryContext, theMemoryBlockChainFactory);
        mLongsCount = theLongsCount;
        // A null direction sorts ascending.
        mDirection = theDirection == null ? SortOrder.ASC : theDirection;
        mFieldOrder = theFieldOrder;
    }

    /**
     * @return the size of an element in bytes
     */
    public int getElementSize() {
        // Three longs make 24 bytes.
        return mLongsCount * Long.BYTES;
    }

    /**
     * Makes room for the next element: a block is taken from the pool when the current one cannot
     * hold all of it. An element added now is not covered by a memory index built before.
     *
     * @return false if the memory budget gives no block for the element
     */
    protected boolean reserveElement() {
        final MemoryBlockChain aChain = mTapeArea.get();
        // Room left in the current block; with no current block it is 0, so a block is always
        // requested. With 4096-byte blocks, offset 4080 and 24-byte elements, the room is 16, so
        // checkNext is asked.
        final int aRoom = aChain.current() == null ? 0 : mMemoryContext.getBlockSize() - aChain.currentBlockOffset();
        if (aRoom < getElementSize() && !aChain.checkNext()) {
            return false;
        }
        // The index is dropped before the append, so a new element is never taken as part of a
        // sorted run.
        if (isMemoryIndexBuilt()) {
            disposeMemoryIndex();
        }
        return true;
    }

    /**
     * Counts the element whose longs were just appended.
     */
    protected void onElementAdded() {
        final MemoryBlockChain aChain = mTapeArea.get();
        // Both counters rise by one per element; the subclasses call this only after all of the
        // element's longs were appended.
        aChain.incrementMemoryElementsCount();
        aChain.incrementTotalElementsCount();
    }

    @Override
    public long getMemoryElementsCount() {
        return mTapeArea.get().getMemoryElementsCount();
    }

    /**
     * Once elements were spilled only the disk index covers them all; before, the memory index
     * does.
     */
    @Override
    public boolean isIndexBuilt() {
        // The presence of a spill file, not the spilled byte count, decides which index stands for
        // the whole tape.
        return mTapeArea.get().getSpilledFile() != null ? isDiskIndexBuilt() : isMemoryIndexBuilt();
    }

    @Override
    protected SlotBaseQuickSorter<MemoryBlockChainByteReaderWriter> getTogetherQuickSorter() {
        // the elements are sorted by the element sorter of sortMemoryBlocksDataTogether
        return null;
    }

    @Override
    public void sortMemoryBlocksDataTogether(OperationTracker theOperationTracker) {
        // Nothing to do when the tape is empty or already sorted; mBarrier is then left as it was.
        if (isEmpty() || isMemoryIndexBuilt()) {
            return;
        }
        final long aMemoryElementsCount = getMemoryElementsCount();
        // With no memory elements neither the sort nor the flag happens, but mBarrier is still
        // set.
        if (aMemoryElementsCount > 0) {
            final ElementSorter aSorter = new ElementSorter(theOperationTracker);
            try {
                aSorter.sort(0, aMemoryElementsCount);
            } finally {
                // The sorter is disposed even when the sort throws.
                aSorter.dispose();
            }
            // Flagged only after a sort that completed.
            setMemoryIndexByte();
        }
        mBarrier = true;
    }

    /**
     * Quicksort of the elements of the tape area; an element moves with all its longs.
     */
    private final class ElementSorter extends BaseQuickSorter {

        /**
         * A copy of the pivot element, so swaps that move the pivot's element do not change what
         * it is compared with.
         */
        private final long[] mPivot = new long[mLongsCount];

        ElementSorter(OperationTracker theOperationTracker) {
            // The tracker is a field the sorter inherits.
            mOperationTracker = theOperationTracker;
        }

        private long address(long theIndex, int theField) {
            // Byte offset in the area: field 2 of element 5, with three-long elements, is at 5 *
            // 24 + 2 * 8 = 136. theIndex is long, so the product cannot overflow int.
            return theIndex * getElementSize() + (long) theField * Long.BYTES;
        }

        /**
         * @return the order of the element at theIndex against the pivot, in the tape's direction
         */
        private int compareToPivot(long theIndex) {
            // Fields are compared in mFieldOrder order; the first unequal one decides.
            for (int aField : mFieldOrder) {
                final int aResult = Long.compare(mTapeArea.readLong(address(theIndex, aField)), mPivot[aField]);
                if (aResult != 0) {
                    // Only the deciding result is negated: ascending, with pivot {3, 7} and
                    // element {3, 9}, the result is 1; with DESC it is -1.
                    return mDirection == SortOrder.DESC ? -aResult : aResult;
                }
            }
            // Equal on every listed field, so neither less nor greater than the pivot.
            return 0;
        }

        @Override
        protected void readCurrent(long theIndex) {
            // Every long is copied, not only the listed ones, as mPivot is indexed by field
            // number.
            for (int aField = 0; aField < mLongsCount; aField++) {
                mPivot[aField] = mTapeArea.readLong(address(theIndex, aField));
            }
        }

        @Override
        protected boolean isLessThanCurrent(long theIndex) {
            return compareToPivot(theIndex) < 0;
        }

        @Override
        protected boolean isGreaterThanCurrent(long theIndex) {
            return compareToPivot(theIndex) > 0;
        }

        @Override
        protected void swap(long theIndex1, long theIndex2) {
            // The elements are swapped one long at a time through a temporary, so both move whole.
            for (int aField = 0; aField < mLongsCount; aField++) {
                final long aAddress1 = address(theIndex1, aField);
                final long aAddress2 = address(theIndex2, aField);
                final long aValue = mTapeArea.readLong(aAddress1);
                mTapeArea.writeLong(aAddress1, mTapeArea.readLong(aAddress2));
                mTapeArea.writeLong(aAddress2, aValue);
            }
        }
    }
}
