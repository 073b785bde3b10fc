package com.drasator.stark.query;

import com.drasator.stark.Value;

import java.util.Optional;
import java.util.Set;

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
    Value get(@Nonnull String theVar);

    boolean binds(@Nonnull String theVar);

    @Nonnull
    Optional<Binding> binding(@Nonnull String theVar);

    default boolean isEmpty() {
        return size() == 0;
    }
}
