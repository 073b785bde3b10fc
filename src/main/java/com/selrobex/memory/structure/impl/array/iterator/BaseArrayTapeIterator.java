/*
 * Implements hasNext, next, reset and close once for the array iterators, which supply restart,
 * readNext, current and release. hasNext reads ahead once and caches the answer until next uses it
 * up; reset opens the iterator and restarts it, and close ends it and calls release.
 */
package com.selrobex.memory.structure.impl.array.iterator;

import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.TapeIterator;

import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common part of the array iterators: the count of open iterators shared with the array (an
 * iterator is open from reset until close or dispose) and the lookahead of one element.
 */
abstract class BaseArrayTapeIterator implements TapeIterator<TapeElementInput> {

    private final AtomicInteger mIteratorCounter;
    private boolean mOpen;
    /**
     * Null means not yet read ahead; a Boolean rather than a boolean keeps that state apart from
     * true and false.
     */
    private Boolean mHasNext;

    BaseArrayTapeIterator(AtomicInteger theIteratorCounter) {
        mIteratorCounter = theIteratorCounter;
    }

    /**
     * Reads the next element into the reader.
     *
     * @return false when there is none
     */
    protected abstract boolean readNext();

    protected abstract TapeElementInput current();

    protected abstract void restart();

    protected void release() {
    }

    @Override
    public void reset() {
        // The open flag keeps repeated resets from counting this iterator twice, and close
        // likewise takes the count back only once.
        if (!mOpen) {
            mOpen = true;
            mIteratorCounter.incrementAndGet();
        }
        mHasNext = null;
        restart();
    }

    @Override
    public boolean hasNext() {
        if (mHasNext == null) {
            // A closed or never reset iterator reports no element without calling readNext.
            mHasNext = mOpen && readNext();
        }
        return mHasNext;
    }

    @Override
    public TapeElementInput next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        mHasNext = null;
        return current();
    }

    @Override
    public void close() {
        if (mOpen) {
            mOpen = false;
            mIteratorCounter.decrementAndGet();
        }
        mHasNext = null;
        release();
    }

    @Override
    public void dispose() {
        close();
    }
}
