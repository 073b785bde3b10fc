/*
 * Joins two multi-input iterators so a merge sees one range of input ids. Ids below the left's
 * input count go to the left, and the rest are shifted down by that count and go to the right. The
 * left count is read on every call, so the split follows it if it changes after a reset. The value
 * calls remember which side last gave a first value, so the follow-up calls reach that same side.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;

/**
 * The inputs of two iterators as one: the left iterator's inputs first, then the right's.
 */
public final class DualHashTableMultiInputIterator implements ConventionalHashTableMultiInputIterator {

    private final ConventionalHashTableMultiInputIterator mLeft;
    private final ConventionalHashTableMultiInputIterator mRight;
    /**
     * The side whose getDataInput ran last. It is null after construction, reset or dispose, and
     * then hasNextDataInput answers false.
     */
    private ConventionalHashTableMultiInputIterator mLastData;

    public DualHashTableMultiInputIterator(ConventionalHashTableMultiInputIterator theLeft, ConventionalHashTableMultiInputIterator theRight) {
        mLeft = theLeft;
        mRight = theRight;
    }

    private boolean isLeft(int theInputId) {
        return theInputId < mLeft.getInputsCount();
    }

    private int rightId(int theInputId) {
        // For example, with 3 left inputs, id 4 becomes right input 1.
        return theInputId - mLeft.getInputsCount();
    }

    @Override
    public int getInputsCount() {
        return mLeft.getInputsCount() + mRight.getInputsCount();
    }

    @Override
    public boolean next(int theInputId) {
        return isLeft(theInputId) ? mLeft.next(theInputId) : mRight.next(rightId(theInputId));
    }

    @Override
    public HashTableTapeElementInput getInput(int theInputId) {
        return isLeft(theInputId) ? mLeft.getInput(theInputId) : mRight.getInput(rightId(theInputId));
    }

    @Override
    public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
        return isLeft(theInputId) ? mLeft.createInput(theInputId, theTapeElementInputFactory)
                                  : mRight.createInput(rightId(theInputId), theTapeElementInputFactory);
    }

    @Override
    public HashTableTapeElementInput getDataInput(int theInputId) {
        if (isLeft(theInputId)) {
            mLastData = mLeft;
            return mLeft.getDataInput(theInputId);
        }
        mLastData = mRight;
        return mRight.getDataInput(rightId(theInputId));
    }

    @Override
    public boolean hasNextDataInput() {
        return mLastData != null && mLastData.hasNextDataInput();
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        // Needs an earlier getDataInput; while mLastData is null this throws NullPointerException.
        return mLastData.getNextDataInput();
    }

    @Override
    public void reset() {
        mLastData = null;
        mLeft.reset();
        mRight.reset();
    }

    /**
     * The two iterators are shared with other dual iterators, so they are only reset here.
     */
    @Override
    public void dispose() {
        mLastData = null;
    }
}
