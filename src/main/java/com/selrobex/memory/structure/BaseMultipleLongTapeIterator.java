/*
 * Shares the stepping logic of the iterators whose elements are fixed groups of longs. hasNext
 * caches the answer of hasNext0, next consumes it and has next0 fill mValues, and the getters read
 * mValues. The array length given to the constructor fixes how many getters are usable. reset and
 * close leave mValues as it was.
 */
package com.selrobex.memory.structure;

import java.util.NoSuchElementException;

/**
 * Base of the iterators over elements of one or more longs: subclasses give the steps; an element
 * found by hasNext is taken by next, which returns its first long; all its longs are read with the
 * getters until the following call of next.
 */
public abstract class BaseMultipleLongTapeIterator implements CollectionIterator {

    /**
     * The longs of the current element.
     */
    protected final long[] mValues;

    private boolean mHasValue;

    /**
     * theLongsCount sets the array length; with 2, getLongValue2 and getLongValue3 throw
     * ArrayIndexOutOfBoundsException.
     */
    protected BaseMultipleLongTapeIterator(int theLongsCount) {
        mValues = new long[theLongsCount];
    }

    protected abstract boolean hasNext0();

    /**
     * Reads the longs of the element hasNext0 found into theValues.
     */
    protected abstract void next0(long[] theValues);

    protected abstract void reset0();

    protected abstract void close0();

    @Override
    public final boolean hasNext() {
        if (!mHasValue) {
            mHasValue = hasNext0();
        }
        return mHasValue;
    }

    /**
     * Moves to the next element.
     *
     * @return its first long
     */
    public final long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        mHasValue = false;
        // next0 overwrites the same array each time, so values read from the getters earlier are
        // replaced by this element's longs.
        next0(mValues);
        return mValues[0];
    }

    /**
     * Forgets an element hasNext found, so that the next step starts from the iterator's position.
     */
    protected final void clearNext() {
        // Subclasses call this after moving their position themselves, since a cached answer would
        // describe the old position.
        mHasValue = false;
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

    /**
     * Before the first next these return zeros, the array's initial content.
     */
    public long getLongValue() {
        return mValues[0];
    }

    public long getLongValue1() {
        return mValues[1];
    }

    public long getLongValue2() {
        return mValues[2];
    }

    public long getLongValue3() {
        return mValues[3];
    }
}
