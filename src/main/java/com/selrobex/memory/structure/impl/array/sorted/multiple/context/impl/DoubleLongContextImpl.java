package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.DoubleLongContext;

public class DoubleLongContextImpl extends LongContextImpl implements DoubleLongContext {

    private long mLongValue1;

    @Override
    public long getLongValue1() {
        return mLongValue1;
    }

    @Override
    public void setLongValue1(long theValue) {
        mLongValue1 = theValue;
    }
}
