package com.drasator.starrocks.readers;

/**
 * Reads the reversed equality index, ordered by canonical id, then id.
 */
public interface ReversedEqualityIndexReader extends EqualityIndexReader {

    /**
     * Positions the reader before the first entry not less than the given canonical id and id.
     *
     * @return whether there is such an entry
     */
    boolean skipTo(long theId, long theCanonical);
}
