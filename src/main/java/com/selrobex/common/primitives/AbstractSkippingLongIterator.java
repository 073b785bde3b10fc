/*
 * Adds skipping to AbstractLongIterator. skipTo reuses the buffered value when it already reaches
 * the target; otherwise it asks computeSkipTo and feeds the result through the same accept step as
 * hasNext.
 */
package com.selrobex.common.primitives;

import com.selrobex.common.collect.SkippingLongIterator;

/**
 * Base of the {@link SkippingLongIterator skipping long iterators}: besides {@link #computeNext()}, subclasses
 * compute the value a skip lands on with {@link #computeSkipTo(long)}.
 */
public abstract class AbstractSkippingLongIterator extends AbstractLongIterator implements SkippingLongIterator {

    /**
     * Returns the first remaining value greater or equal to the given one, or the result of {@link #endOfData()}.
     */
    public abstract long computeSkipTo(long theValue);

    @Override
    public boolean skipTo(final long theValue) {
        if (mState == State.DONE) {
            return false;
        }
        // With 5 buffered, skipTo(3) returns true and keeps 5 without calling computeSkipTo, while
        // skipTo(7) computes from 7.
        if (mState == State.READY && mNext >= theValue) {
            return true;
        }
        return accept(computeSkipTo(theValue));
    }

    @Override
    public long peek() {
        return super.peek();
    }

    @Override
    public void close() {
    }
}
