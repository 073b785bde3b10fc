/*
 * Adds a long slot, read and written through getLongValue3 and setLongValue3, on top of everything
 * TripleLongContextImpl holds, so a single object carries all the longs of one element.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.QuadLongContext;

public class QuadLongContextImpl extends TripleLongContextImpl implements QuadLongContext {

    private long mLongValue3;

    @Override
    public long getLongValue3() {
        return mLongValue3;
    }

    @Override
    public void setLongValue3(long theValue) {
        mLongValue3 = theValue;
    }
}
