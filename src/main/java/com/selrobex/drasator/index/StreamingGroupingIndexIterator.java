package com.selrobex.drasator.index;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;

import java.util.Comparator;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Emits one element per group of base-iterator inputs, built by mGetElement from the first input
 * of each group. After a group is returned, computeNext skips the base iterator to mIncrement of
 * that input instead of reading every member, so the rest of the group is passed over.
 * computeSkipTo reuses the held input when it already reaches the target and otherwise skips the
 * base, while mLastSkip records that the current input came from a skip.
 */
final class StreamingGroupingIndexIterator<T extends IndexCount, I> extends AbstractSkippingIterator<T> {

    private final SkippingIterator<I> mBaseIterator;

    private I mLastQuad;

    /**
     * True after computeSkipTo has positioned the base; a following skip then always moves the
     * base again instead of reusing mLastQuad, and computeNext clears the flag.
     */
    private boolean mLastSkip = false;

    private final Comparator<I> mQuadAsElementComparator;

    private final Function<I, I> mIncrement;

    private final BiFunction<T, Long, I> mGetMinQuad;

    private final long mContext;

    private final Function<I, T> mGetElement;

    StreamingGroupingIndexIterator(Comparator<T> theComparator,
                                   SkippingIterator<I> theBaseIterator,
                                   Comparator<I> theQuadAsElementComparator,
                                   BiFunction<T, Long, I> theMinQuadFromElement,
                                   Function<I, I> theIncrement,
                                   Function<I, T> theGetElement,
                                   long theContext) {
        super(theComparator);
        mBaseIterator = theBaseIterator;
        mQuadAsElementComparator = theQuadAsElementComparator;
        mGetMinQuad = theMinQuadFromElement;
        mGetElement = theGetElement;
        mIncrement = theIncrement;
        mContext = theContext;
    }

    @Override
    protected T computeNext() {
        mLastSkip = false;
        if(mLastQuad == null) {
            mLastQuad = mBaseIterator.hasNext() ? mBaseIterator.next() : null;
        }
        else {
            // Skipping to mIncrement of the last input passes the rest of its group in one call;
            // null marks the base as exhausted.
            mLastQuad = mBaseIterator.skipTo(mIncrement.apply(mLastQuad)) ? mBaseIterator.next() : null;
        }
        return mLastQuad == null ? endOfData() : mGetElement.apply(mLastQuad);
    }

    @Override
    protected T computeSkipTo(T theTarget) {
        // With a context that is not a wildcard, a target in a later context cannot be reached, so
        // iteration ends without touching the base.
        if(!ID.isWildcard(mContext) && theTarget.getContext() > mContext) {
            return endOfData();
        }
        // When mContext is -2L, the target's own context is used instead.
        final I aQuadTarget = mGetMinQuad.apply(theTarget, mContext == -2L ? theTarget.getContext() : mContext);
        // if the last value is still fine, no need to skip:
        if(mLastQuad == null || mLastSkip || mQuadAsElementComparator.compare(mLastQuad, aQuadTarget) < 0) {
            mLastSkip = true;
            if(!mBaseIterator.skipTo(aQuadTarget)) {
                return endOfData();
            }
            mLastQuad = mBaseIterator.next();
            // The assertion checks that the base landed at or after the target under the base's
            // own comparator.
            assert mBaseIterator.comparator().compare(aQuadTarget, mLastQuad) <= 0;
        }
        return mGetElement.apply(mLastQuad);
    }

    @Override
    protected void performReset() {
        mLastQuad = null;
        mLastSkip = false;
        mBaseIterator.reset();
    }

    @Override
    public void close() {
        // The base is closed first, and the finally block closes the parent even if that throws.
        try {
            mBaseIterator.close();
        } finally {
            super.close();
        }
    }

}
