/*
 * Contract for writing one query result as a sequence of calls. Every step may fail with
 * ResultWritingFailed. The element type is what a single result row holds, such as a binding set
 * or a boolean.
 */
package com.drasator.stark.query.io;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Writes query results in a {@link QueryResultFormat}: {@link #start()}, namespaces and links, the
 * elements, then {@link #end()}.
 *
 * @param <T> the type of the elements
 */
public interface QueryResultWriter<T> {

    @Nonnull
    QueryResultFormat format();

    void start() throws ResultWritingFailed;

    void end() throws ResultWritingFailed;

    void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) throws ResultWritingFailed;

    void links(@Nonnull List<String> theLinks) throws ResultWritingFailed;

    void handle(@Nonnull T theElement) throws ResultWritingFailed;
}
