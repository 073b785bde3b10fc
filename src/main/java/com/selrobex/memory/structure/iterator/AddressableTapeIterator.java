/*
 * Declares an iterator that can be positioned at an address, queried for more elements, rewound,
 * released and closed.
 */
package com.selrobex.memory.structure.iterator;

/**
 * A tape iterator that can be moved to an address and read from there.
 */
public interface AddressableTapeIterator extends AutoCloseable {

    /**
     * Moves to theAddress; the next element is read from there.
     */
    void gotoAddress(long theAddress);

    boolean hasNext();

    void reset();

    void dispose();

    @Override
    void close();
}
