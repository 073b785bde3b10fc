/*
 * A four-part RDF statement whose context is a Resource rather than null. values() always streams
 * exactly four terms in the fixed order subject, predicate, object, context, with the context
 * included.
 */
package com.drasator.stark;

import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * An RDF statement: subject, predicate, object and the context (graph) it is in; the context of a
 * statement of the default graph is {@link Values#DEFAULT_GRAPH}. A statement is a {@link Resource}, so it
 * can be embedded in another statement.
 */
public interface Statement extends Resource {

    @Nonnull
    Resource subject();

    @Nonnull
    IRI predicate();

    @Nonnull
    Value object();

    @Nonnull
    Resource context();

    /**
     * The values of the statement: subject, predicate, object and context.
     */
    @Nonnull
    default Stream<Value> values() {
        return Stream.of(subject(), predicate(), object(), context());
    }
}
