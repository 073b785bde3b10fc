package com.selrobex.drasator.index.statistics;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;

import java.io.IOException;

/**
 * Represents counts of distinct values in a multiset.
 */
public interface ApproximateLongMultiset extends Persistable {

    /**
     * A negative default that the dummy multiset turns into a count of 0.
     */
    long NO_DEFAULT_COUNT = -1L;

    /**
     * Adds to the count for the given value in the multiset.
     *  @param theObject the object to add to the count
     */
    void add(long theObject);

    /**
     * For objects *which are not distinct* this adds the multiplicity to the count for the given value.
     *  @param theObject the object to represent
     * @param theMultiplicity the number of matching entries
     */
    void add(long theObject, long theMultiplicity);

    /** Retrieves the estimated count for the given object */
    long count(long theObject, long theDefault);

    /** Returns the size of this multiset */
    long size();

    /** Returns the number of bytes necessary to store this multiset */
    int sizeInBytes();

    /**
     * Resets the set and clears all counts
     */
    void clear();

    /** Finishes any in-process computations. */
    void finish(long maxObject);

    default void finish() {
        // Uses the current size as the max object.
        finish(size());
    }

    default long count(long theObject) {
        return count(theObject, NO_DEFAULT_COUNT);
    }

    /**
     * @param theSet  input multiset
     * @return  dummy statistics if there are no elements in the map, or the finished multiset if it is not empty
     */
    static ApproximateLongMultiset finish(ApproximateLongMultiset theSet) {
        // An empty set is not finished; it is replaced, so callers must use the returned multiset
        // rather than the argument.
        if (theSet.size() == 0) {
            return ApproximateLongMultiset.dummy();
        }
        theSet.finish();
        return theSet;
    }

    static ApproximateLongMultiset dummy() {
        // Shared placeholder for empty statistics. It rejects add and read, ignores clear and
        // finish, and reports size 0.
        return new ApproximateLongMultiset() {
            @Override
            public void add(long theObject) {
                throw new IllegalStateException("Dummy multiset is immutable");
            }

            @Override
            public void add(long theObject, long theMultiplicity) {
                throw new IllegalStateException("Dummy multiset is immutable");
            }

            @Override
            public long count(long theObject, long theDefault) {
                // Only a positive default is returned. For example, count(x) with NO_DEFAULT_COUNT
                // (-1) gives 0, and a default of 5 gives 5.
                return theDefault > 0 ? theDefault : 0;
            }

            @Override
            public long size() {
                return 0;
            }

            @Override
            public int sizeInBytes() {
                return 0;
            }

            @Override
            public void finish(long maxObject) {

            }

            @Override
            public void clear() {

            }

            @Override
            public void write(ByteWriter theWriter) throws IOException {
                // Persists as a single zero varlong. Reading back is not supported on the dummy
                // itself.
                theWriter.writeVLong(0);
            }

            @Override
            public void read(ByteReader theReader) {
                throw new IllegalStateException("Dummy multiset is immutable");
            }
        };
    }
}
