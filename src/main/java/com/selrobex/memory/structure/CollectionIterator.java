/*
 * Narrows AutoCloseable's close to throw no checked exception, so an iterator fits in
 * try-with-resources without a catch.
 */
package com.selrobex.memory.structure;

/**
 * An iterator over a memory-managed collection that can be restarted, closed (released until the
 * next reset) and disposed.
 */
public interface CollectionIterator extends AutoCloseable {

    boolean hasNext();

    /**
     * Restarts the iteration at the first element.
     */
    void reset();

    /**
     * Releases the iterator; it cannot be used afterwards.
     */
    void dispose();

    @Override
    void close();
}
