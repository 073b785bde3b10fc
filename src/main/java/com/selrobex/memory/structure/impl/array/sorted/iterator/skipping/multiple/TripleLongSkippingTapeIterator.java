package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.TripleLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.TripleLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.TripleLongSortedArrayBinarySearcher;

/**
 * Iterates over the elements of three longs of a sorted array through its index, and skips ahead
 * with a binary search.
 */
public final class TripleLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator implements TripleLongSkippingIterator {

    private final TripleLongSortedArrayBinarySearcher mBinarySearcher;

    public TripleLongSkippingTapeIterator(TripleLongAddressableTapeIterator theAddressableTapeIterator, TripleLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinaryIndex, 3);
        mBinarySearcher = theBinarySearcher;
    }

    @Override
    public boolean skipTo(long theLongValue, long theLongValue1, long theLongValue2) {
        if (!beforeSkip()) {
            return false;
        }
        return handleSlot(mBinarySearcher.search(mCurrentSlotNumber, theLongValue, theLongValue1, theLongValue2, mBinaryIndex.slotsCount(), false));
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
