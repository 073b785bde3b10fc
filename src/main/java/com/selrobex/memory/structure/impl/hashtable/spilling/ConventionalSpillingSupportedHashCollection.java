/*
 * Declares what a spilling hash collection of byte elements adds to the spill and state calls:
 * spilling one element directly, iterating keys, starting and stopping lookups, and testing
 * membership by key.
 */
package com.selrobex.memory.structure.impl.hashtable.spilling;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;

import java.io.IOException;

/**
 * The spilling part of a hash collection of byte elements.
 */
public interface ConventionalSpillingSupportedHashCollection extends SpillingSupportedHashTable {

    /**
     * Adds one element, of the given hash codes, straight to the spill files.
     */
    void spillBlob(ByteReader theReader, int theCachedHashCode, int thePartitionCachedHashCode) throws IOException;

    /**
     * @return one element of each key
     */
    TapeIterator<?> keys();

    /**
     * Opens the collection for lookups.
     */
    void start();

    /**
     * Ends the lookups.
     */
    void stop();

    /**
     * Lays the memory tables out as hash tables again after an iteration.
     */
    void restoreMemoryTables();

    /**
     * True when the key is held, either in memory or, once spilled, in the spill files.
     */
    boolean contains(ByteReader theKeyReader);
}
