/*
 * Declares iteration over a hash table's keys and their values. nextSegment steps to a key; its
 * hash codes and value count are then available, and the inherited iteration gives that key's
 * values. seekKey offers a direct jump to a key instead of stepping. The defaults describe an
 * iterator that holds no spilled keys, cannot look keys up and reports no segment address.
 */
package com.selrobex.memory.structure.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;

/**
 * Iterates over the keys of a hash table, segment by segment: {@link #nextSegment()} moves to the
 * next key, whose values the iterator then gives.
 */
public interface ConventionalSegmentedTapeIterator extends TapeIterator<HashTableTapeElementInput> {

    /**
     * @return false when there is no more key
     */
    boolean nextSegment();

    int getHashCode();

    int getPartitionHashCode();

    /**
     * @return the number of values of the current key
     */
    long getRecordsCount();

    /**
     * In uniqueness mode a key gives one value only.
     */
    void setUniquenessMode(boolean theUniquenessMode);

    /**
     * @return true if the current key was read from the spill files
     */
    default boolean isSpilledSegment() {
        // By default every key is reported as held in memory; only iterators that read spill files
        // return true.
        return false;
    }

    /**
     * Moves to the key of theElement, whose hashes are given, if the iterator holds it: its values
     * are given next.
     *
     * @return false if the iterator does not hold the key
     */
    default boolean seekKey(int theHashCode, int thePartitionHashCode, ByteReader theElement) {
        // Implementations that cannot look keys up keep this default, so callers must not call
        // seekKey on them.
        throw new UnsupportedOperationException("The iterator does not look keys up");
    }

    /**
     * @return where the current key's first value is held, -1 if the iterator does not tell
     */
    default long getSegmentAddress() {
        // -1 is the default result for an iterator that does not report where a key's values are
        // held.
        return -1L;
    }
}
