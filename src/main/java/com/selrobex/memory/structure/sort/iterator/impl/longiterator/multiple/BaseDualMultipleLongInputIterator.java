/*
 * Joins two multi-input iterators into one, numbering the left one's inputs from 0 and the right
 * one's after them. Every call routes by comparing the input id with the left count. That count is
 * read again on each call, not stored. reset and dispose always reach both sides.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator.multiple;

import com.selrobex.memory.structure.sort.iterator.LongMultiInputIterator;

/**
 * The inputs of two multi-input iterators as one: the left one's inputs first, then the right
 * one's.
 *
 * @param <T> the type of the two iterators
 */
abstract class BaseDualMultipleLongInputIterator<T extends LongMultiInputIterator> implements LongMultiInputIterator {

    private final T mLeft;
    private final T mRight;

    protected BaseDualMultipleLongInputIterator(T theLeft, T theRight) {
        mLeft = theLeft;
        mRight = theRight;
    }

    @Override
    public int getInputsCount() {
        return mLeft.getInputsCount() + mRight.getInputsCount();
    }

    @Override
    public boolean next(int theInputId) {
        final int aLeftCount = mLeft.getInputsCount();
        // Example: with a left count of 3, input id 4 goes to the right iterator as its input 1,
        // and id 2 stays on the left as input 2.
        return theInputId < aLeftCount ? mLeft.next(theInputId) : mRight.next(theInputId - aLeftCount);
    }

    @Override
    public long getLongValue(int theInputId, int theLongIndex) {
        final int aLeftCount = mLeft.getInputsCount();
        // The long index is passed on unchanged; only the input id is shifted.
        return theInputId < aLeftCount
               ? mLeft.getLongValue(theInputId, theLongIndex)
               : mRight.getLongValue(theInputId - aLeftCount, theLongIndex);
    }

    @Override
    public void reset() {
        mLeft.reset();
        mRight.reset();
    }

    /**
     * The two iterators are shared with others and disposed by their owner.
     */
    @Override
    public void dispose() {
        reset();
    }
}
