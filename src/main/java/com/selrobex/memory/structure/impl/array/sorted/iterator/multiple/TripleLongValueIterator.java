package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;

/**
 * A single input holding the element of three longs of a context.
 *
 * @param <C> the context type
 */
public final class TripleLongValueIterator<C extends TripleLongContext> extends BaseMultipleLongValueIterator {

    private final C mContext;

    public TripleLongValueIterator(C theContext) {
        mContext = theContext;
    }

    @Override
    protected long valueAt(int theLongIndex) {
        switch (theLongIndex) {
            case 0:
                return mContext.getLongValue();
            case 1:
                return mContext.getLongValue1();
            default:
                return mContext.getLongValue2();
        }
    }
}
