/*
 * Lets any LongIterator be used where closing is expected, by returning it as is or wrapping it in
 * a view whose close does nothing.
 */
package com.selrobex.common.primitives;

/**
 * A {@link LongIterator} over a resource that must be closed once the iteration is over.
 */
public interface CloseableLongIterator extends LongIterator, AutoCloseable {

    @Override
    void close();

    /**
     * Returns the iterator as a closeable one: itself if it is, else a view whose closing does nothing.
     */
    static CloseableLongIterator of(final LongIterator theIterator) {
        // Returns the same object, so closing the result closes the original.
        if (theIterator instanceof CloseableLongIterator) {
            return (CloseableLongIterator) theIterator;
        }
        // The view forwards hasNext and next to the given iterator, so both advance together.
        return new CloseableLongIterator() {
            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return theIterator.hasNext();
            }

            @Override
            public long next() {
                return theIterator.next();
            }
        };
    }
}
