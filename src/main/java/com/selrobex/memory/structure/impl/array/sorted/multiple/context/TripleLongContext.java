package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holds the three longs of an element being spilled on its own.
 */
public interface TripleLongContext extends DoubleLongContext {

    long getLongValue2();

    void setLongValue2(long theValue);
}
