/*
 * Exposes a four-long context as a one-element input, mapping long indexes 0 to 3 onto its four
 * getters.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;

/**
 * A single input holding the element of four longs of a context.
 *
 * @param <C> the context type
 */
public final class QuadLongValueIterator<C extends QuadLongContext> extends BaseMultipleLongValueIterator {

    private final C mContext;

    public QuadLongValueIterator(C theContext) {
        mContext = theContext;
    }

    @Override
    protected long valueAt(int theLongIndex) {
        switch (theLongIndex) {
            case 0:
                return mContext.getLongValue();
            case 1:
                return mContext.getLongValue1();
            case 2:
                return mContext.getLongValue2();
            // Index 3, and any index past it, reads the fourth long.
            default:
                return mContext.getLongValue3();
        }
    }
}
