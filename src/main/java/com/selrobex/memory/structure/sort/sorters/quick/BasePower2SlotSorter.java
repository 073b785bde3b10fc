/*
 * Adapts the quick sort's comparisons and swaps to slots whose size is a power of two. Slot
 * indexes become byte addresses by a power-of-two multiply, and the subclass's three-way compare
 * against the pivot becomes the less and greater tests for the sort order.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

/**
 * A slot sorter whose slot size is a power of two: slot i starts at byte i << slot bit position.
 *
 * @param <S> the source type
 */
public abstract class BasePower2SlotSorter<S> extends SlotBaseQuickSorter<S> {

    private final int mSlotSize;
    private final int mSlotBitPosition;
    protected final SortOrder mSortOrder;

    protected BasePower2SlotSorter(int theSlotSize, int theSlotBitPosition, SortOrder theSortOrder) {
        mSlotSize = theSlotSize;
        mSlotBitPosition = theSlotBitPosition;
        mSortOrder = theSortOrder == null ? SortOrder.ASC : theSortOrder;
        // createAccessor runs after mSortOrder is set but before any subclass constructor body, so
        // it sees subclass fields still at their defaults.
        mSourceAccessor = createAccessor();
    }

    /**
     * @return the order of the slot at theIndex against the pivot read by readCurrent, negative if
     * the slot comes first in ascending order
     */
    protected abstract int compare(long theIndex);

    protected final int slotSize() {
        return mSlotSize;
    }

    protected final long addressOfIndex(long theIndex) {
        return Utilities.multiplyLongPowerOfTwoAsLong(theIndex, mSlotBitPosition);
    }

    @Override
    protected boolean isLessThanCurrent(long theIndex) {
        final int aResult = compare(theIndex);
        // An equal slot is neither less nor greater in either order. In DESC, a slot that compares
        // above the pivot counts as less, so it is placed first.
        return mSortOrder == SortOrder.ASC ? aResult < 0 : aResult > 0;
    }

    @Override
    protected boolean isGreaterThanCurrent(long theIndex) {
        final int aResult = compare(theIndex);
        return mSortOrder == SortOrder.ASC ? aResult > 0 : aResult < 0;
    }

    @Override
    protected void swap(long theIndex1, long theIndex2) {
        // Both indexes become byte addresses before the accessor swaps the slots.
        mSourceAccessor.swap(addressOfIndex(theIndex1), addressOfIndex(theIndex2));
    }
}
