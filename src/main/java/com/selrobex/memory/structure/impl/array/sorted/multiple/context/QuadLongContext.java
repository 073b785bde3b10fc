package com.selrobex.memory.structure.impl.array.sorted.multiple.context;

/**
 * Holds the four longs of an element being spilled on its own.
 */
public interface QuadLongContext extends TripleLongContext {

    long getLongValue3();

    void setLongValue3(long theValue);
}
