/*
 * Models one query solution as an iterable of bindings, with lookup by variable name.
 * Implementations supply variables, size, value, get, binds and binding. The default methods build
 * the typed lookups on value() and the stream on the iterator. A typed lookup returns empty both
 * for an unbound variable and for a value of another kind.
 */
package com.drasator.stark.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

/**
 * A solution of a query: the bindings of its variables.
 */
public interface BindingSet extends Iterable<Binding> {

    /**
     * The variables bound.
     */
    @Nonnull
    Set<String> variables();

    /**
     * The number of bindings.
     */
    int size();

    @Nonnull
    Optional<Value> value(@Nonnull String theVar);

    /**
     * The value of the variable, or null if it is not bound.
     */
    <T extends Value> T get(@Nonnull String theVar);

    boolean binds(@Nonnull String theVar);

    @Nonnull
    Optional<Binding> binding(@Nonnull String theVar);

    default boolean isEmpty() {
        return size() == 0;
    }

    /**
     * The value of the variable if it is a literal.
     */
    @Nonnull
    default Optional<Literal> literal(@Nonnull final String theVar) {
        // Filters before casting, so a value of another type gives empty rather than a
        // ClassCastException.
        return value(theVar).filter(Literal.class::isInstance).map(Literal.class::cast);
    }

    /**
     * The value of the variable if it is an IRI.
     */
    @Nonnull
    default Optional<IRI> iri(@Nonnull final String theVar) {
        return value(theVar).filter(IRI.class::isInstance).map(IRI.class::cast);
    }

    /**
     * The value of the variable if it is a resource.
     */
    @Nonnull
    default Optional<Resource> resource(@Nonnull final String theVar) {
        return value(theVar).filter(Resource.class::isInstance).map(Resource.class::cast);
    }

    /**
     * The bindings as a stream.
     */
    @Nonnull
    default Stream<Binding> stream() {
        // Uses the spliterator of Iterable, so the stream is sequential and walks the same
        // bindings as iterator().
        return StreamSupport.stream(spliterator(), false);
    }
}
