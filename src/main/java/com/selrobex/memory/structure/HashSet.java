/*
 * Works in two phases. After createHashSet, put and putIfAbsent add elements while the set is
 * stopped. start switches it to membership tests with contains, and stop switches back. keys
 * iterates over what was added, and reset empties the set for reuse.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * A memory-managed set of byte elements, spilling to disk when memory runs out. Elements are put
 * while the set is stopped; membership tests need it started.
 */
public interface HashSet extends Collection {

    /**
     * Takes the first memory for the set; must be called before anything is put.
     */
    void createHashSet();

    /**
     * Adds the reader's bytes as an element unless an equal one is in the set.
     */
    void put(ByteReader theReader) throws IOException;

    /**
     * @return true if the element was added, false if an equal one was in the set
     */
    boolean putIfAbsent(ByteReader theReader) throws IOException;

    /**
     * Needs the set started.
     */
    boolean contains(ByteReader theKeyReader);

    /**
     * @return an iterator over the elements
     */
    TapeIterator<?> keys();

    /**
     * Needed before contains.
     */
    void start();

    void stop();

    /**
     * Removes all elements.
     */
    void reset();
}
