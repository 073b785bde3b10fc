package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holds the one long of an element being spilled on its own.
 */
public interface LongContext {

    long getLongValue();

    void setLongValue(long theValue);
}
