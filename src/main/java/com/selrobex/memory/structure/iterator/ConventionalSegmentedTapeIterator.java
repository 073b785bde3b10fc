package com.selrobex.memory.structure.iterator;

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
        return false;
    }
}
