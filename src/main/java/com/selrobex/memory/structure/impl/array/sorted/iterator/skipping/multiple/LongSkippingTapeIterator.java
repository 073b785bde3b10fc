package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.LongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;

/**
 * Iterates over the elements of one long of a sorted array through its index, and skips ahead
 * with a binary search.
 */
public final class LongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator implements LongSkippingIterator {

    private final LongSortedArrayBinarySearcher mBinarySearcher;

    public LongSkippingTapeIterator(LongAddressableTapeIterator theAddressableTapeIterator, LongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinaryIndex, 1);
        mBinarySearcher = theBinarySearcher;
    }

    @Override
    public boolean skipTo(long theLongValue) {
        if (!beforeSkip()) {
            return false;
        }
        return handleSlot(mBinarySearcher.search(mCurrentSlotNumber, theLongValue, mBinaryIndex.slotsCount(), false));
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
