package com.selrobex.common.io;

import java.io.IOException;
import java.util.Iterator;

import com.selrobex.common.collect.BufferList;

/**
 * Writes objects, one after the other, to some storage.
 */
public interface ObjectWriter<T> {

    void write(T theObject) throws IOException;

    /**
     * Writes the remaining objects of the iterator.
     */
    default void write(final Iterator<? extends T> theObjects) throws IOException {
        while (theObjects.hasNext()) {
            write(theObjects.next());
        }
    }

    /**
     * Writes the objects of the buffer, in order.
     */
    default void write(final BufferList<? extends T> theObjects) throws IOException {
        write(theObjects.iterator());
    }

    /**
     * Writes out what is buffered; objects written afterwards start anew.
     */
    void flush() throws IOException;
}
