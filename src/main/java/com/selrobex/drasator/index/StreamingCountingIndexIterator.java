package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.BiFunction;

/**
 * Merges runs of base-iterator inputs that the partial comparator treats as one key into a single
 * output that carries their summed count. Each computeNext reads one input past the run. That
 * input is held in mLastInput, opens the next run, and its count seeds the next sum. computeSkipTo
 * moves the base iterator only when the held input lies before the target, then counts from there;
 * performReset clears the look-ahead and resets the base.
 */
class StreamingCountingIndexIterator<T extends IndexCount, I extends IndexCount> extends AbstractSkippingIterator<T> {

    private final SkippingIterator<I> mBaseIterator;

    /**
     * Input already taken from the base iterator but not yet counted into an output; it is null
     * before the first read and once the base is exhausted.
     */
    private I mLastInput;

    private long mCount = 0;

    private final Comparator<I> mPartialInputComparator;

    private final BiFunction<T, Long, I> mGetMinInput;

    private final long mContext;

    private final BiFunction<I, Long, T> mAssignCount;

    StreamingCountingIndexIterator(Comparator<T> theComparator,
                                   SkippingIterator<I> theBaseIterator,
                                   Comparator<I> thePartialInputComparator,
                                   BiFunction<T, Long, I> theMinQuadFromElement,
                                   BiFunction<I, Long, T> theAssignCount,
                                   long theContext) {
        super(theComparator);
        mBaseIterator = theBaseIterator;
        mPartialInputComparator = thePartialInputComparator;
        mGetMinInput = theMinQuadFromElement;
        mAssignCount = theAssignCount;
        mContext = theContext;
    }

    @Override
    protected T computeNext() {

        // Example: counts a:2, a:3, b:1, with both a inputs equal under the partial comparator,
        // give a with 5 on the first call, b with 1 on the second, and then the end of data.
        I aStart = mLastInput;
        mCount = mLastInput != null ? mLastInput.getCount() : 0;
        while (true) {
            if (!mBaseIterator.hasNext()) {
                mLastInput = null;
                break;
            }

            mLastInput = mBaseIterator.next();
            aStart = aStart == null ? mLastInput : aStart;

            // The reference test spares only the run's first read from comparison; any later input
            // that compares greater ends the run without being counted, and it becomes the
            // look-ahead.
            if (aStart != mLastInput && mPartialInputComparator.compare(mLastInput, aStart) > 0) {
                break;
            }

            mCount += mLastInput.getCount();
        }

        // A run whose counts sum to zero or less also ends iteration.
        return mCount > 0 ? mAssignCount.apply(aStart, mCount) : endOfData();
    }

    @Override
    protected T computeSkipTo(T theTarget) {
        // When mContext is -2L, the target's own context is used to build the lowest input for it.
        final I aQuadTarget = mGetMinInput.apply(theTarget, mContext == -2L ? theTarget.getContext() : mContext);
        // if the last value is still fine, no need to skip:
        if (mLastInput == null || mPartialInputComparator.compare(mLastInput, aQuadTarget) < 0) {
            // Skips only when nothing is held or the held input sorts before the target; the first
            // input at or after the target becomes the look-ahead that computeNext counts from.
            if (!mBaseIterator.skipTo(aQuadTarget)) {
                return endOfData();
            }
            mLastInput = mBaseIterator.next();
        }
        return computeNext();
    }

    @Override
    protected void performReset() {
        mCount = 0;
        mLastInput = null;
        mBaseIterator.reset();
    }

    @Override
    public void close() {
        super.close();
        mBaseIterator.close();
    }
}
