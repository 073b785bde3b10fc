package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.structure.search.SearchUtils;
import com.selrobex.memory.structure.search.multiple.LongSortedArrayBinarySearcher;
import com.selrobex.memory.util.Utilities;

/**
 * Iterates over the slots of a sorted array's index in order, reading each slot's element through
 * an addressable iterator, and skips ahead with a binary search over the index.
 *
 * @param <S> the searcher type
 */
public abstract class BaseConventionalSkippingTapeIterator<S extends LongSortedArrayBinarySearcher> extends BaseConventionalTapeIterator<TapeElementInput> {

    protected final ConventionalAddressableTapeIterator mAddressableTapeIterator;
    protected final S mBinarySearcher;
    protected final BinaryIndex mBinaryIndex;
    /**
     * The slot of the next element, {@link Utilities#DUMMY_INDEX} once the iteration ended.
     */
    protected long mCurrentSlotNumber = Utilities.DUMMY_INDEX;

    protected BaseConventionalSkippingTapeIterator(ConventionalAddressableTapeIterator theAddressableTapeIterator, S theBinarySearcher,
                                                   BinaryIndex theBinaryIndex) {
        mAddressableTapeIterator = theAddressableTapeIterator;
        mBinarySearcher = theBinarySearcher;
        mBinaryIndex = theBinaryIndex;
    }

    /**
     * @return the index address of the slot
     */
    protected abstract long getAddressBySlotNumber(long theSlotNumber);

    /**
     * Moves to the slot a search found.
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
        return hasNext0();
    }

    @Override
    protected boolean hasNext0() {
        return mCurrentSlotNumber != Utilities.DUMMY_INDEX && mCurrentSlotNumber < mBinaryIndex.slotsCount();
    }

    @Override
    protected TapeElementInput next0() {
        mAddressableTapeIterator.gotoAddress(getAddressBySlotNumber(mCurrentSlotNumber++));
        return (TapeElementInput) mAddressableTapeIterator.next();
    }

    @Override
    protected void reset0() {
        mBinaryIndex.open();
        mBinarySearcher.init(mBinaryIndex);
        mAddressableTapeIterator.reset();
        mCurrentSlotNumber = 0;
    }

    @Override
    protected void close0() {
        mCurrentSlotNumber = Utilities.DUMMY_INDEX;
        AutoCloser.close(mAddressableTapeIterator, mBinaryIndex);
    }

    @Override
    protected void dispose0() {
        close0();
        AutoCloser.close(mAddressableTapeIterator::dispose, mBinarySearcher::dispose);
    }
}
