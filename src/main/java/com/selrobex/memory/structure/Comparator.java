/*
 * Requires only compare; equal and both hashers have defaults, so a comparator of raw values
 * implements compare alone.
 */
package com.selrobex.memory.structure;

import com.selrobex.memory.structure.input.TapeElementInput;

/**
 * Orders and hashes the elements of a memory-managed collection. Elements that compare equal must
 * have equal hashes; the partition hash, which picks a hash table partition, should be independent
 * of the main hash.
 */
public interface Comparator {

    /**
     * The sign of the result orders the elements; the default equal relies on zero meaning equal.
     */
    int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput);

    /**
     * Whether both elements are equal; a comparator may answer faster than {@link #compare} does.
     */
    default boolean equal(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
        // An override must answer true exactly when compare returns zero, so that equal and
        // compare agree on every pair.
        return compare(theLeftTapeElementInput, theRightTapeElementInput) == 0;
    }

    /**
     * Comparators of raw values, which hash no elements, do not support this.
     */
    default Hasher getHasher() {
        // Callers asking for a hasher get UnsupportedOperationException unless the comparator
        // overrides this.
        throw new UnsupportedOperationException();
    }

    default Hasher getPartitionHasher() {
        throw new UnsupportedOperationException();
    }
}
