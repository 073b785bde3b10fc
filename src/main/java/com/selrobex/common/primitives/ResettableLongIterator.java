/*
 * Adds reset, which restarts iteration from the first value.
 */
package com.selrobex.common.primitives;

/**
 * A {@link LongIterator} that can be moved back to its first value.
 */
public interface ResettableLongIterator extends LongIterator {

    void reset();
}
