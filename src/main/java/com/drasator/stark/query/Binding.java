package com.drasator.stark.query;

import com.drasator.stark.Value;

import java.util.Objects;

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
     * The hash code of a value that may be null.
     */
    static int valueOrErrorHashCode(final Value theValue) {
        return Objects.hashCode(theValue);
    }
}
