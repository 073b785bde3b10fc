package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.multiple;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.BaseMultipleLongTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable.multiple.LongAddressableTapeIterator;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.util.Utilities;

/**
 * Iterates over the slots of a sorted array's index in order, one element of a fixed number of
 * longs per slot, reading each through an addressable iterator, and skips ahead with a binary
 * search over the index.
 */
abstract class BaseMultipleLongSkippingTapeIterator extends BaseMultipleLongTapeIterator {

    protected final LongAddressableTapeIterator mAddressableTapeIterator;
    protected final BinaryIndex mBinaryIndex;
    private final int mElementSize;

    /**
     * The slot of the next element, {@link Utilities#DUMMY_INDEX} once the iteration ended.
     */
    protected long mCurrentSlotNumber = Utilities.DUMMY_INDEX;

    protected BaseMultipleLongSkippingTapeIterator(LongAddressableTapeIterator theAddressableTapeIterator, BinaryIndex theBinaryIndex,
                                                   int theLongsCount) {
        super(theLongsCount);
        mAddressableTapeIterator = theAddressableTapeIterator;
        mBinaryIndex = theBinaryIndex;
        mElementSize = theLongsCount * Long.BYTES;
    }

    /**
     * Points the searcher at the opened index.
     */
    protected abstract void initSearcher(BinaryIndex theBinaryIndex);

    protected abstract void disposeSearcher();

    /**
     * @return true while skipping is possible: the iteration has not ended
     */
    protected boolean beforeSkip() {
        clearNext();
        return mCurrentSlotNumber != Utilities.DUMMY_INDEX;
    }

    /**
     * Moves to the slot a search from the current slot found.
     *
     * @return true if there is a next element
     */
    protected boolean handleSlot(long theSlotNumber) {
        if (theSlotNumber == SearchUtils.SEARCH_RESULT_NOT_FOUND) {
            mCurrentSlotNumber = Utilities.DUMMY_INDEX;
            return false;
        }
        if (theSlotNumber != SearchUtils.SEARCH_RESULT_ELEMENT_IN_LEFT_RANGE) {
            mCurrentSlotNumber = theSlotNumber;
        }
        return hasNext();
    }

    @Override
    protected boolean hasNext0() {
        return mCurrentSlotNumber != Utilities.DUMMY_INDEX && mCurrentSlotNumber < mBinaryIndex.slotsCount();
    }

    @Override
    protected void next0(long[] theValues) {
        mAddressableTapeIterator.gotoAddress(mCurrentSlotNumber++ * mElementSize);
        for (int aIndex = 0; aIndex < theValues.length; aIndex++) {
            theValues[aIndex] = mAddressableTapeIterator.nextLong();
        }
    }

    @Override
    protected void reset0() {
        mBinaryIndex.open();
        initSearcher(mBinaryIndex);
        mAddressableTapeIterator.reset();
        mCurrentSlotNumber = 0;
    }

    @Override
    protected void close0() {
        mCurrentSlotNumber = Utilities.DUMMY_INDEX;
        AutoCloser.close(mAddressableTapeIterator, mBinaryIndex);
    }

    @Override
    public void dispose() {
        close();
        AutoCloser.close(mAddressableTapeIterator::dispose, this::disposeSearcher);
    }
}
