/*
 * Joins two iterators into one id space, so a sorter can treat both sets of inputs as one. Every
 * call is routed by id: ids below the left's input count go to the left unchanged, and the rest go
 * to the right, shifted down by that count. The counts are read from the parts on every call, and
 * duals can be nested because each part numbers its own inputs.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;

/**
 * The inputs of two iterators as one: the left iterator's inputs first, then the right's.
 */
public final class DualConventionalLongOptimizedMultiInputIterator implements ConventionalLongOptimizedMultiInputIterator {

    private final ConventionalLongOptimizedMultiInputIterator mLeft;
    private final ConventionalLongOptimizedMultiInputIterator mRight;

    public DualConventionalLongOptimizedMultiInputIterator(ConventionalLongOptimizedMultiInputIterator theLeft,
                                                           ConventionalLongOptimizedMultiInputIterator theRight) {
        mLeft = theLeft;
        mRight = theRight;
    }

    private boolean isLeft(int theInputId) {
        return theInputId < mLeft.getInputsCount();
    }

    private int rightId(int theInputId) {
        // Example: with one left input, id 1 becomes right id 0.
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
    public TapeElementInput getInput(int theInputId) {
        return isLeft(theInputId) ? mLeft.getInput(theInputId) : mRight.getInput(rightId(theInputId));
    }

    @Override
    public long getLong(int theInputId) {
        return isLeft(theInputId) ? mLeft.getLong(theInputId) : mRight.getLong(rightId(theInputId));
    }

    @Override
    public void setComparableLongOffset(long theOffset) {
        // Forwarded to both parts, so all inputs are compared on the same long.
        mLeft.setComparableLongOffset(theOffset);
        mRight.setComparableLongOffset(theOffset);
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
        // Resets both parts but leaves them open for their owner.
        reset();
    }
}
