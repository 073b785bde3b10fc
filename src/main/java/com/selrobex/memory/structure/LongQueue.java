/*
 * Is extended by LongDeque, which turns the same methods into a stack.
 */
package com.selrobex.memory.structure;

/**
 * A memory-managed queue of longs.
 */
public interface LongQueue extends Collection {

    void createQueue();

    void add(long theValue);

    /**
     * Takes the next value out of the queue.
     */
    long poll();

    /**
     * @return the next value, left in the queue
     */
    long peek();

    /**
     * Counts the values added and not yet polled.
     */
    long size();

    /**
     * Empties the queue.
     */
    void reset();
}
