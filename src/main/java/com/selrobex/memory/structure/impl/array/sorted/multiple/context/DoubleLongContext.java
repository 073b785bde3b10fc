package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holds the two longs of an element being spilled on its own.
 */
public interface DoubleLongContext extends LongContext {

    long getLongValue1();

    void setLongValue1(long theValue);
}
