/*
 * Adds to the hash table multi-input iterator a per-key stream of values. getInput describes the
 * current key of an input, and the data methods read that key's values. All the data methods share
 * one cursor, so hasNextDataInput and getNextDataInput refer to the input last passed to
 * getDataInput.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;

/**
 * A multi-input iterator over the segments of hash tables being merged: each input is a sequence of
 * keys in order of partition hash, hash and comparator; {@link #getInput(int)} is the header of the
 * current key's segment (element address, hash code, partition hash code, value count) and the
 * data inputs are the key's values.
 */
public interface ConventionalHashTableMultiInputIterator extends HashTableMultiInputIterator {

    /**
     * @return the first value of the current key of input theInputId; the next values follow
     * through {@link #hasNextDataInput()} and {@link #getNextDataInput()}
     */
    HashTableTapeElementInput getDataInput(int theInputId);

    /**
     * @return true if the key whose first value {@link #getDataInput(int)} gave last has more
     */
    boolean hasNextDataInput();

    /**
     * Valid only while hasNextDataInput returns true; each call moves one value further along that
     * key.
     */
    HashTableTapeElementInput getNextDataInput();
}
