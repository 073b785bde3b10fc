/*
 * Adds a long slot, read and written through getLongValue2 and setLongValue2, on top of everything
 * DoubleLongContextImpl holds, and serves as the base QuadLongContextImpl extends.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.TripleLongContext;

public class TripleLongContextImpl extends DoubleLongContextImpl implements TripleLongContext {

    private long mLongValue2;

    @Override
    public long getLongValue2() {
        return mLongValue2;
    }

    @Override
    public void setLongValue2(long theValue) {
        mLongValue2 = theValue;
    }
}
