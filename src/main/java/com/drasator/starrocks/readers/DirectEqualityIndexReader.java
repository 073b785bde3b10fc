package com.drasator.starrocks.readers;

/**
 * Reads the direct equality index, ordered by id.
 */
public interface DirectEqualityIndexReader extends EqualityIndexReader {

    /**
     * Positions the reader before the first entry with an id not less than the given one.
     *
     * @return whether there is such an entry
     */
    boolean skipTo(long theId);
}
