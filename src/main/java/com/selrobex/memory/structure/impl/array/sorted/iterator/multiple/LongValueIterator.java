/*
 * Exposes a one-long context as a one-element input, reading its value on demand.
 */
package com.selrobex.memory.structure.impl.array.sorted.iterator.multiple;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;

/**
 * A single input holding the element of one long of a context.
 *
 * @param <C> the context type
 */
public final class LongValueIterator<C extends LongContext> extends BaseMultipleLongValueIterator {

    private final C mContext;

    public LongValueIterator(C theContext) {
        mContext = theContext;
    }

    @Override
    protected long valueAt(int theLongIndex) {
        // The long index is ignored, because an element has only one long.
        return mContext.getLongValue();
    }
}
