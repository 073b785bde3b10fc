/*
 * Holds the shared stepping protocol of the element iterators. The final hasNext and next call the
 * subclass steps hasNext0 and next0. A found element is cached, so repeated hasNext calls do not
 * advance the subclass. reset opens the iterator, while close and dispose mark it closed. All
 * three clear the cache before handing off to reset0, close0 or dispose0.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

import java.util.NoSuchElementException;

/**
 * Base of the tape iterators: subclasses give the steps, this class keeps the open state (from
 * reset until close), which {@link #checkOpen()} asserts.
 *
 * @param <T> the element input type
 */
public abstract class BaseConventionalTapeIterator<T extends TapeElementInput> implements TapeIterator<T> {

    /**
     * Starts false, so a new iterator counts as closed and fails checkOpen until its first reset.
     */
    private boolean mOpen;
    /**
     * Whether hasNext0 ran since the last element was given and found one: the step to the next
     * element runs once per element, as some subclasses move on in hasNext0.
     */
    private boolean mChecked;
    /**
     * The answer of the last hasNext0 call; next reads it instead of asking the subclass again
     * when mChecked is set.
     */
    private boolean mHasNext;

    /**
     * The element the iterator stands at, for subclasses that keep it.
     */
    protected T mTapeElementInput;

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

    /**
     * Forgets the element the iterator stands at.
     */
    protected void setInitialState() {
        mTapeElementInput = null;
    }

    /**
     * Forgets an element found by hasNext and not given yet: for subclasses that move elsewhere
     * (another key, say) between hasNext and next.
     */
    protected final void forgetChecked() {
        mChecked = false;
    }

    @Override
    public final boolean hasNext() {
        // Example: hasNext, hasNext, next runs hasNext0 once and next0 once, because the second
        // hasNext and the next both find mChecked set.
        if (mChecked && mHasNext) {
            // The iterator already moved to an element that was not given yet.
            return true;
        }
        mHasNext = hasNext0();
        // Only a found element is kept: an exhausted iterator asks again, as its source may have
        // changed since (another key set in a hash table's context, for one).
        mChecked = mHasNext;
        return mHasNext;
    }

    @Override
    public final T next() {
        // Without a prior hasNext, next asks the subclass itself, so a loop of bare next calls
        // still steps correctly.
        if (!mChecked) {
            mHasNext = hasNext0();
        }
        // Cleared before next0 runs, so the following hasNext looks for the element after this one
        // instead of reusing this answer.
        mChecked = false;
        if (!mHasNext) {
            throw new NoSuchElementException();
        }
        return next0();
    }

    @Override
    public final void reset() {
        // Clearing mChecked drops an element found before the reset, since it belongs to the old
        // position.
        mOpen = true;
        mChecked = false;
        reset0();
    }

    @Override
    public final void close() {
        // The open flag drops before close0 runs, so checkOpen already fails inside the subclass's
        // close step.
        mOpen = false;
        mChecked = false;
        close0();
    }

    @Override
    public final void dispose() {
        mOpen = false;
        mChecked = false;
        dispose0();
    }
}
