/*
 * Describes one named configuration setting with a default and a string parser, and reads it from
 * a string-keyed options map. Factory overloads supply parsers for strings, booleans, integers,
 * longs, doubles and enums. read falls back to the stored default, readOrDefault to one the caller
 * gives, and readOrThrow rejects a null result. Equality and hashing use only the name.
 */
package com.drasator.spark.utils;

import java.util.Map;
import java.util.function.Function;

import shadow.com.google.common.google.common.base.Preconditions;

public final class Option< V > {

    private final String name;
    private final V defaultValue;
    private final Function<String, V> parser;

    /**
     * name and parser must be non-null or a NullPointerException is thrown; defaultValue may be
     * null.
     */
    protected Option(final String name, final V defaultValue, final Function<String, V> parser) {
        this.name = Preconditions.checkNotNull(name);
        this.defaultValue = defaultValue;
        this.parser = Preconditions.checkNotNull(parser);
    }

    public static< T > Option< T > create(final String name, final T defaultValue, final Function<String, T> parser ) {
        return new Option< T >(name, defaultValue, parser);
    }

    public static Option< String > create(final String name, final String defaultValue ) {
        return create(name, defaultValue, String::toString);
    }

    /**
     * With a null default, read returns null when the key is absent, so readOrThrow is the way to
     * demand a value.
     */
    public static Option< String > create(final String name ) {
        return create(name, null, String::toString);
    }

    public static Option< Boolean > create(final String name, final boolean defaultValue ) {
        return create(name, defaultValue, Boolean::valueOf);
    }

    public static Option< Integer > create(final String name, final Integer defaultValue ) {
        return create(name, defaultValue, Integer::valueOf);
    }

    public static Option< Long > create(final String name, final Long defaultValue ) {
        return create(name, defaultValue, Long::valueOf);
    }

    public static Option< Double > create(final String name, final Double defaultValue ) {
        return create(name, defaultValue, Double::valueOf);
    }

    /**
     * Enum constants are matched by name ignoring case, so "red" selects RED; no match throws
     * IllegalArgumentException naming the enum class.
     */
    public static < E extends Enum< E > >Option< E > create(final String name, final E defaultValue,
                                                            final Class< E > type) {
        return create(name, defaultValue, (value) -> {
            for (E aEnumConstant : type.getEnumConstants()) {
                if (aEnumConstant.name().equalsIgnoreCase(value)) {
                    return aEnumConstant;
                }
            }

            throw new IllegalArgumentException(
                    "The value '" + value + "' is not a valid enumeration for " + type.getName());
        });
    }

    public String getName() {
        return name;
    }

    public V getDefaultValue() {
        return defaultValue;
    }

    /**
     * A null input returns null without calling the parser.
     */
    public V parse(final String value) {
        return value == null ? null : parser.apply(value);
    }

    /**
     * A key mapped to null counts as absent and gives the stored default.
     */
    public V read(final Map<String, String> options) {
        final String text = options.get(name);
        return text == null ? getDefaultValue() : parse(text);
    }

    /**
     * Throws NullPointerException with the option name when the key is absent and the default is
     * null, or when the parser itself returns null.
     */
    public V readOrThrow(final Map<String, String> options) throws NullPointerException {
        return Preconditions.checkNotNull(read(options), "No configuration option provided for %s", name);
    }

    /**
     * Ignores the stored default; only a present key goes through the parser.
     */
    public V readOrDefault(final Map<String, String> options, final V defaultValue) throws NullPointerException {
        final String text = options.get(name);
        return text == null ? defaultValue : parse(text);
    }

    @Override
    public int hashCode() {
        return 17 * name.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        // Options with the same name but different defaults or parsers compare equal, so a set or
        // map keeps only one of them.
        return other instanceof Option && name.equals(((Option< ? >) other).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
