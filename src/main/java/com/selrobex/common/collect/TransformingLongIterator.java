package com.selrobex.common.collect;

import com.selrobex.common.primitives.AbstractSkippingLongIterator;

/**
 * The distinct longs that a function gives for the elements of a {@link SkippingIterator}, which must be sorted so
 * that the longs ascend. Skipping to a long skips the underlying iterator to the element the second function
 * gives for it when allowed, and otherwise reads forward.
 */
public abstract class TransformingLongIterator<T> extends AbstractSkippingLongIterator {

    private final SkippingIterator<T> mIterator;

    private final boolean mCanSkip;

    private boolean mHasLast = false;

    private long mLast;

    protected TransformingLongIterator(final SkippingIterator<T> theIterator, final boolean theCanSkip) {
        mIterator = theIterator;
        mCanSkip = theCanSkip;
    }

    /**
     * Returns the long of the element.
     */
    protected abstract long getLong(T theValue);

    /**
     * Returns the element to skip the underlying iterator to for the long.
     */
    protected abstract T getSkipTarget(long theValue);

    private long emit(final long theValue) {
        mHasLast = true;
        mLast = theValue;
        return theValue;
    }

    @Override
    protected long computeNext() {
        while (mIterator.hasNext()) {
            final long aValue = getLong(mIterator.next());
            if (!mHasLast || aValue != mLast) {
                return emit(aValue);
            }
        }
        return endOfData();
    }

    @Override
    public long computeSkipTo(final long theValue) {
        if (mCanSkip) {
            if (!mIterator.skipTo(getSkipTarget(theValue))) {
                return endOfData();
            }
        }
        while (mIterator.hasNext()) {
            final long aValue = getLong(mIterator.next());
            if (aValue >= theValue && (!mHasLast || aValue != mLast)) {
                return emit(aValue);
            }
        }
        return endOfData();
    }

    @Override
    protected void performReset() {
        mIterator.reset();
        mHasLast = false;
    }

    @Override
    public void close() {
        mIterator.close();
    }
}
