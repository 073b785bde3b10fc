/*
 * Holds one mutable long that callers write with setLongValue and read back with getLongValue; it
 * starts at zero.
 */
package com.selrobex.memory.structure.impl.array.sorted.multiple.context.impl;

import com.selrobex.memory.structure.impl.array.sorted.multiple.context.LongContext;

public class LongContextImpl implements LongContext {

    private long mLongValue;

    @Override
    public long getLongValue() {
        return mLongValue;
    }

    @Override
    public void setLongValue(long theValue) {
        mLongValue = theValue;
    }
}
