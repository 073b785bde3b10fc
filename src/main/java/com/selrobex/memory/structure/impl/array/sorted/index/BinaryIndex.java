/*
 * Describes an index that is opened, counted and read slot by slot through one byte reader, then
 * closed.
 */
package com.selrobex.memory.structure.impl.array.sorted.index;

import com.selrobex.common.io.ByteReader;

/**
 * The sorted index of an array: a sequence of 16-byte slots, one per element in sorted order, each
 * holding where the element is and, at offset 8, the long it is sorted by.
 */
public interface BinaryIndex extends AutoCloseable {

    /**
     * Makes the index readable through {@link #getSource()}.
     */
    void open();

    /**
     * The number of 16-byte slots, one per indexed element.
     */
    long slotsCount();

    ByteReader getSource();

    @Override
    void close();
}
