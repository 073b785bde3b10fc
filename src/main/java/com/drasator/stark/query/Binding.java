/*
 * Pairs a variable name with a value that may be null, meaning unbound, and offers typed views of
 * that value. The default methods all derive their answers from value().
 */
package com.drasator.stark.query;

import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The binding of a variable to a value (null when unbound).
 */
public interface Binding {

    @Nonnull
    String name();

    /**
     * The value, null if the variable is unbound.
     */
    Value value();

    /**
     * The value, null if the variable is unbound.
     */
    default Value get() {
        return value();
    }

    /**
     * The value if it is a literal.
     */
    @Nonnull
    default Optional<Literal> literal() {
        // Gives empty both when unbound and when the value is of another kind, since instanceof is
        // false for null.
        return value() instanceof Literal ? Optional.of((Literal) value()) : Optional.empty();
    }

    /**
     * The value if it is a resource.
     */
    @Nonnull
    default Optional<Resource> resource() {
        return value() instanceof Resource ? Optional.of((Resource) value()) : Optional.empty();
    }

    /**
     * The hash code of a value that may be null.
     */
    static int valueOrErrorHashCode(final Value theValue) {
        // Gives 0 for a null value, so unbound bindings hash alike.
        return Objects.hashCode(theValue);
    }
}
