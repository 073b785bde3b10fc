/*
 * Writes objects one at a time. The default methods reduce iterators and iterables to repeated
 * single writes, so an implementation needs only write(T) and flush.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.util.Iterator;

/**
 * Writes objects, one after the other, to some storage.
 */
public interface ObjectWriter<T> {

    void write(T theObject) throws IOException;

    /**
     * Writes the remaining objects of the iterator.
     */
    default void write(final Iterator<T> theObjects) throws IOException {
        // The first failing write ends the loop, and the iterator has already moved past the
        // element that failed.
        while (theObjects.hasNext()) {
            write(theObjects.next());
        }
    }

    /**
     * Writes the objects, in order.
     */
    default void write(final Iterable<T> theObjects) throws IOException {
        write(theObjects.iterator());
    }

    /**
     * Writes out what is buffered; objects written afterwards start anew.
     */
    void flush() throws IOException;
}
