package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.DoubleLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.DoubleLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.DoubleLongSortedArrayBinarySearcher;

/**
 * Iterates over the elements of two longs of a sorted array through its index, and skips ahead
 * with a binary search.
 */
public final class DoubleLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator implements DoubleLongSkippingIterator {

    private final DoubleLongSortedArrayBinarySearcher mBinarySearcher;

    public DoubleLongSkippingTapeIterator(DoubleLongAddressableTapeIterator theAddressableTapeIterator, DoubleLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinaryIndex, 2);
        mBinarySearcher = theBinarySearcher;
    }

    @Override
    public boolean skipTo(long theLongValue, long theLongValue1) {
        if (!beforeSkip()) {
            return false;
        }
        return handleSlot(mBinarySearcher.search(mCurrentSlotNumber, theLongValue, theLongValue1, mBinaryIndex.slotsCount(), false));
    }

    @Override
    protected void initSearcher(BinaryIndex theBinaryIndex) {
        mBinarySearcher.init(theBinaryIndex);
    }

    @Override
    protected void disposeSearcher() {
        mBinarySearcher.dispose();
    }
}
