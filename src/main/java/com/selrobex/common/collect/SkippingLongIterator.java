package com.selrobex.common.collect;

import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.ResettableLongIterator;

/**
 * An iterator over ascending longs that can skip forward to a value.
 */
public interface SkippingLongIterator extends ResettableLongIterator, CloseableLongIterator {

    /**
     * Returns the next value without moving.
     *
     * @throws java.util.NoSuchElementException if there is none
     */
    long peek();

    /**
     * Skips to the first remaining value greater or equal to the given one.
     *
     * @return whether there is such a value
     */
    boolean skipTo(long theValue);

    @Override
    default void close() {
    }
}
