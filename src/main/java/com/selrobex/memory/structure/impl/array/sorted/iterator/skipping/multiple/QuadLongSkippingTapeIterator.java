package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.memory.structure.QuadLongSkippingIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.QuadLongAddressableTapeIterator;
import com.selrobex.memory.structure.search.multiple.QuadLongSortedArrayBinarySearcher;

/**
 * Iterates over the elements of four longs of a sorted array through its index, and skips ahead
 * with a binary search.
 */
public final class QuadLongSkippingTapeIterator extends BaseMultipleLongSkippingTapeIterator implements QuadLongSkippingIterator {

    private final QuadLongSortedArrayBinarySearcher mBinarySearcher;

    public QuadLongSkippingTapeIterator(QuadLongAddressableTapeIterator theAddressableTapeIterator, QuadLongSortedArrayBinarySearcher theBinarySearcher, BinaryIndex theBinaryIndex) {
        super(theAddressableTapeIterator, theBinaryIndex, 4);
        mBinarySearcher = theBinarySearcher;
    }

    @Override
    public boolean skipTo(long theLongValue, long theLongValue1, long theLongValue2, long theLongValue3) {
        if (!beforeSkip()) {
            return false;
        }
        return handleSlot(mBinarySearcher.search(mCurrentSlotNumber, theLongValue, theLongValue1, theLongValue2, theLongValue3, mBinaryIndex.slotsCount(), false));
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
