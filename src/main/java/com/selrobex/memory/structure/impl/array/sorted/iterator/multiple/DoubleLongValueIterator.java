/*
 * Exposes a two-long context as a one-element input, reading its values on demand.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;

/**
 * A single input holding the element of two longs of a context.
 *
 * @param <C> the context type
 */
public final class DoubleLongValueIterator<C extends DoubleLongContext> extends BaseMultipleLongValueIterator {

    private final C mContext;

    public DoubleLongValueIterator(C theContext) {
        mContext = theContext;
    }

    @Override
    protected long valueAt(int theLongIndex) {
        switch (theLongIndex) {
            case 0:
                return mContext.getLongValue();
            // Every index other than 0 reads the second long.
            default:
                return mContext.getLongValue1();
        }
    }
}
