/*
 * Has the byte hash set's cycle for single longs: create, put while stopped, start to use
 * contains, and stop to put again. reset empties the set for reuse.
 */
package com.selrobex.memory.structure;

import java.io.IOException;

/**
 * A memory-managed set of non-zero longs, spilling to disk when memory runs out. Values are put
 * while the set is stopped; membership tests need it started.
 */
public interface LongHashSet extends Collection {

    /**
     * Takes the first memory for the set; must be called before anything is put.
     */
    void createLongHashSet();

    /**
     * Sizes the set's partitions for about theEstimatedKeysCount values.
     */
    void calculatePartitionCount(int theEstimatedKeysCount);

    /**
     * Adds the value; an equal value already in the set is not added twice.
     */
    void put(long theValue) throws IOException;

    /**
     * @return true if the value was added, false if it was in the set
     */
    boolean putIfAbsent(long theValue) throws IOException;

    /**
     * Needs the set started, like the other membership tests.
     */
    boolean contains(long theValue);

    void start();

    void stop();

    /**
     * Removes all values.
     */
    void reset();
}
