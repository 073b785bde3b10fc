/*
 * Redeclares the iterator methods with next returning a primitive long, so values are never boxed.
 */
package com.selrobex.memory.structure;

/**
 * Iterates over the longs of a tape.
 */
public interface LongTapeIterator extends CollectionIterator {

    boolean hasNext();

    long next();

    /**
     * Restarts the iteration at the first value.
     */
    void reset();

    @Override
    void close();

    void dispose();
}
