/*
 * Pairs a name with a default value and serves as a key into Options. Equality and hash use only
 * the name, so options with the same name but different types or defaults find the same entry,
 * while the default Options falls back on is that of the Option instance passed to get.
 */
package com.selrobex.common.base;

import java.util.Objects;

/**
 * A named, typed option with a default value. Options are identified by their name, so two options created with the
 * same name denote the same entry of an {@link Options} set.
 *
 * @param <T> the type of the option's value
 */
public final class Option<T> {

    private final String mName;

    private final T mDefaultValue;

    private Option(final String theName, final T theDefaultValue) {
        // A null name would break equals and hashCode, so it is rejected at construction with a
        // NullPointerException.
        mName = Objects.requireNonNull(theName, "option name");
        mDefaultValue = theDefaultValue;
    }

    /**
     * Creates an option without a default value.
     */
    public static <T> Option<T> create(final String theName) {
        return new Option<>(theName, null);
    }

    /**
     * Creates an option with the given default value, which is what an {@link Options} set returns for the option when
     * no value was set for it.
     */
    public static <T> Option<T> create(final String theName, final T theDefaultValue) {
        return new Option<>(theName, theDefaultValue);
    }

    public String getName() {
        return mName;
    }

    public T getDefaultValue() {
        return mDefaultValue;
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof Option && mName.equals(((Option<?>) theObj).mName));
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
