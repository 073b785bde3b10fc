package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

import java.util.NoSuchElementException;

/**
 * Base of the tape iterators: subclasses give the steps, this class keeps the open state. An
 * iterator is open from reset until close; a closed iterator has no next element.
 *
 * @param <T> the element input type
 */
public abstract class BaseConventionalTapeIterator<T extends TapeElementInput> implements TapeIterator<T> {

    private boolean mOpen;

    protected abstract boolean hasNext0();

    protected abstract T next0();

    protected abstract void reset0();

    protected abstract void close0();

    protected abstract void dispose0();

    protected final boolean isOpen() {
        return mOpen;
    }

    protected final void checkOpen() {
        if (!mOpen) {
            throw new IllegalStateException("The iterator is closed");
        }
    }

    @Override
    public final boolean hasNext() {
        return mOpen && hasNext0();
    }

    @Override
    public final T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return next0();
    }

    @Override
    public final void reset() {
        mOpen = true;
        reset0();
    }

    @Override
    public final void close() {
        if (mOpen) {
            mOpen = false;
            close0();
        }
    }

    @Override
    public final void dispose() {
        mOpen = false;
        dispose0();
    }
}
