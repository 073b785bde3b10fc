/*
 * Caches the answer of hasNext0 until next consumes it, so hasNext can be called any number of
 * times per value. reset and close drop the cached answer before calling the subclass step.
 */
package com.selrobex.memory.structure;

import java.util.NoSuchElementException;

/**
 * Base of the long tape iterators: subclasses give the steps; a value found by hasNext is given
 * once by next.
 */
public abstract class BaseLongTapeIterator implements LongTapeIterator {

    /**
     * Only a true answer is kept; after a false one, hasNext asks hasNext0 again.
     */
    private boolean mHasValue;

    protected abstract boolean hasNext0();

    protected abstract long next0();

    protected abstract void reset0();

    protected abstract void close0();

    @Override
    public final boolean hasNext() {
        if (!mHasValue) {
            mHasValue = hasNext0();
        }
        return mHasValue;
    }

    @Override
    public final long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Cleared before next0 so the following hasNext looks for the value after this one.
        mHasValue = false;
        return next0();
    }

    @Override
    public final void reset() {
        mHasValue = false;
        reset0();
    }

    @Override
    public final void close() {
        mHasValue = false;
        close0();
    }

    @Override
    public void dispose() {
        close();
    }
}
