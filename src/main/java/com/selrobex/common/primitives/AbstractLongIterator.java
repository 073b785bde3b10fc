/*
 * Drives a lazily computed stream of longs through a three-state machine. hasNext calls
 * computeNext only when no value is buffered, accept stores the result in mNext, and next hands
 * the buffer out and marks it consumed. Both Long.MIN_VALUE and the DONE state end the iteration,
 * and reset rewinds the source through performReset before clearing the state.
 */
package com.selrobex.common.primitives;

import java.util.NoSuchElementException;

/**
 * Base of the {@link LongIterator long iterators} that compute their values one at a time with
 * {@link #computeNext()}, which returns {@link #endOfData()} once there are no more. {@link Long#MIN_VALUE} is not a
 * value: it marks the end of the data.
 */
public abstract class AbstractLongIterator implements CloseableLongIterator, ResettableLongIterator {

    protected enum State {
        READY, NOT_READY, DONE
    }

    /**
     * NOT_READY means no value is buffered, READY means mNext holds the next value, and DONE holds
     * until reset.
     */
    protected State mState = State.NOT_READY;

    protected long mNext;

    /**
     * Returns the next value, or the result of {@link #endOfData()}.
     */
    protected abstract long computeNext();

    /**
     * Moves the source of the values back to its start.
     */
    protected abstract void performReset();

    /**
     * Marks the end of the data.
     *
     * @return {@link Long#MIN_VALUE}
     */
    protected final long endOfData() {
        mState = State.DONE;
        return Long.MIN_VALUE;
    }

    /**
     * Takes a computed value as the next one, unless it marks the end of the data.
     */
    protected final boolean accept(final long theValue) {
        // The DONE check catches a computeNext that called endOfData, which sets DONE before
        // returning. Any Long.MIN_VALUE also ends the data, even without endOfData.
        if (mState == State.DONE || theValue == Long.MIN_VALUE) {
            mState = State.DONE;
            return false;
        }
        mNext = theValue;
        mState = State.READY;
        return true;
    }

    @Override
    public boolean hasNext() {
        switch (mState) {
            case READY:
                return true;
            case DONE:
                return false;
            default:
                return accept(computeNext());
        }
    }

    @Override
    public long next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing to NOT_READY makes the following hasNext compute a fresh value. peek leaves the
        // state alone, so repeated peeks return the same mNext.
        mState = State.NOT_READY;
        return mNext;
    }

    /**
     * Returns the next value without moving.
     */
    public long peek() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return mNext;
    }

    @Override
    public void reset() {
        performReset();
        // Resetting from DONE is allowed: the state goes back to NOT_READY, so values are computed
        // again from the rewound source.
        mState = State.NOT_READY;
    }

    @Override
    public void close() {
    }
}
