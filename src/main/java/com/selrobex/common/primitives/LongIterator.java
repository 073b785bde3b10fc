/*
 * Declares the hasNext/next protocol for iterating primitive longs without boxing.
 */
package com.selrobex.common.primitives;

/**
 * An iterator over primitive longs.
 */
public interface LongIterator {

    boolean hasNext();

    /**
     * Returns the next value.
     *
     * @throws java.util.NoSuchElementException if there is none
     */
    long next();
}
