package com.selrobex.memory.structure;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ObjectWriterFactory;

import java.io.IOException;

/**
 * A memory-managed list of byte elements, iterated in the order they were appended.
 */
public interface Array extends Collection {

    /**
     * Takes the first memory for the array; must be called before anything is appended.
     */
    void createArray();

    /**
     * @return the number of elements, in memory and on disk
     */
    long getLength();

    /**
     * Appends the reader's bytes, from its start to its end, as one element.
     */
    void append(ByteReader theDataReader) throws IOException;

    /**
     * Appends the bytes the factory's writer writes for theObject as one element.
     */
    <TT> void append(TT theObject, ObjectWriterFactory<TT> theObjectWriterFactory) throws IOException;

    /**
     * @return the array's shared iterator, reset to the first element
     */
    TapeIterator getTapeIterator();

    /**
     * @return a new iterator, independent of the others
     */
    TapeIterator createTapeIterator();
}
