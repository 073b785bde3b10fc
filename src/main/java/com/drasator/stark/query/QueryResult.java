/*
 * Base of all query results: a closable iterator of elements, with a stream view over what is
 * left.
 */
package com.drasator.stark.query;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The result of a query: an iterator over its elements, to be closed after use.
 *
 * @param <T> the type of the elements
 */
public interface QueryResult<T> extends Iterator<T>, AutoCloseable {

    @Override
    void close();

    /**
     * The rest of the elements as a stream.
     */
    default Stream<T> stream() {
        // The stream is sequential, ordered and unsized; it consumes this iterator and does not
        // close it.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(this, Spliterator.ORDERED), false);
    }
}
