/*
 * Follows a put-then-look-up cycle: createHashTable, put while stopped, then start. lookUpByKey,
 * contains and keys follow, and stop comes before putting again. Several elements may share a key:
 * lookUpByKey returns all of them, and keys returns one per key.
 */
package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;

import java.io.IOException;

/**
 * A memory-managed hash table of byte elements, spilling to disk when memory runs out. Elements
 * are put while the table is stopped; lookups need it started.
 */
public interface HashTable extends Collection {

    /**
     * Takes the first memory for the table; must be called before anything is put.
     */
    void createHashTable();

    /**
     * Adds the reader's bytes, from its start to its end, as one element.
     */
    void put(ByteReader theReader) throws IOException;

    /**
     * Prepares the table for lookups.
     */
    void start();

    /**
     * Ends the lookups; elements may be put again.
     */
    void stop();

    /**
     * @return an iterator over the elements equal, by the table's comparator, to the key
     */
    TapeIterator<?> lookUpByKey(ByteReader theKeyReader);

    /**
     * @return an iterator over one element of each key
     */
    TapeIterator<?> keys();

    /**
     * Tests whether an element with the key is in the table; like lookUpByKey, it needs the table
     * started.
     */
    boolean contains(ByteReader theKeyReader);

    /**
     * Removes all elements.
     */
    void reset();
}
