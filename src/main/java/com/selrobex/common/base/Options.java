/*
 * Holds explicitly set option values in an insertion-ordered map and answers lookups with a
 * fallback to each option's default. Modifiability is a flag checked before every write, so the
 * shared empty instance and unmodifiable views reuse the same class; a view wraps the same map and
 * so sees later changes. combine, copy and the of factories all build a new set and fill it
 * through set and setAll. Values can be written as JSON, with character arrays as plain strings,
 * or as text with them masked.
 */
package com.selrobex.common.base;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * A set of values for {@link Option options}. An option that was not set reads as its default value. Options are
 * kept in the order they were first set.
 */
public class Options implements OptionFunction, Iterable<Option<Object>> {

    /**
     * Backed by Collections.emptyMap and flagged unmodifiable, so one instance can be shared by
     * all callers.
     */
    private static final Options EMPTY = new Options(Collections.emptyMap(), false);

    /**
     * Keys are stored as Option<Object>; the unchecked casts in get, set and remove rely on each
     * value having been stored through set with its option's own type.
     */
    private final Map<Option<Object>, Object> mValues;

    private final boolean mModifiable;

    public Options() {
        this(new LinkedHashMap<>(), true);
    }

    private Options(final Map<Option<Object>, Object> theValues, final boolean theModifiable) {
        mValues = theValues;
        mModifiable = theModifiable;
    }

    /**
     * Returns a new, empty and modifiable set of options.
     */
    public static Options create() {
        return new Options();
    }

    /**
     * Returns the empty set of options, which cannot be modified.
     */
    public static Options empty() {
        return EMPTY;
    }

    /**
     * Returns a view of the given options that cannot be modified; it sees later changes made to the given options.
     */
    public static Options unmodifiable(final Options theOptions) {
        // An already unmodifiable set is returned as it is rather than wrapped again.
        return theOptions.mModifiable ? new Options(Collections.unmodifiableMap(theOptions.mValues), false) : theOptions;
    }

    /**
     * Returns a new set of options with the values of all the given options; a value of a later set overrides the
     * value of the same option in an earlier one.
     */
    public static Options combine(final Options... theOptions) {
        final Options aResult = create();
        for (Options aOptions : theOptions) {
            if (aOptions != null) {
                // A later set overrides shared options' values, but those options keep the
                // position they got from the earlier set, since a LinkedHashMap keeps the first
                // insertion position when a key is put again.
                aResult.setAll(aOptions);
            }
        }
        return aResult;
    }

    public static <A> Options of(final Option<A> theOption, final A theValue) {
        return create().set(theOption, theValue);
    }

    public static <A, B> Options of(final Option<A> theOption1, final A theValue1,
                                    final Option<B> theOption2, final B theValue2) {
        // Each larger overload chains to the smaller one and adds one set, so values are stored in
        // argument order and a repeated option keeps the last value.
        return of(theOption1, theValue1).set(theOption2, theValue2);
    }

    public static <A, B, C> Options of(final Option<A> theOption1, final A theValue1,
                                       final Option<B> theOption2, final B theValue2,
                                       final Option<C> theOption3, final C theValue3) {
        return of(theOption1, theValue1, theOption2, theValue2).set(theOption3, theValue3);
    }

    public static <A, B, C, D> Options of(final Option<A> theOption1, final A theValue1,
                                          final Option<B> theOption2, final B theValue2,
                                          final Option<C> theOption3, final C theValue3,
                                          final Option<D> theOption4, final D theValue4) {
        return of(theOption1, theValue1, theOption2, theValue2, theOption3, theValue3).set(theOption4, theValue4);
    }

    /**
     * Returns the value set for the option, or the option's default value if none was set.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(final Option<T> theOption) {
        final Object aValue = mValues.get(theOption);
        // The containsKey check separates a value explicitly set to null from an unset option:
        // after set(opt, null), get returns null rather than the default.
        return aValue != null || mValues.containsKey(theOption) ? (T) aValue : theOption.getDefaultValue();
    }

    /**
     * Returns whether the value of a boolean option is {@code true}; an unset option without default is false.
     */
    public boolean is(final Option<Boolean> theOption) {
        // Boolean.TRUE.equals treats a null value, whether set or from a missing default, as false
        // instead of failing on unboxing.
        return Boolean.TRUE.equals(get(theOption));
    }

    /**
     * Returns whether a value was set for the option (its default value does not count).
     */
    public boolean contains(final Option<?> theOption) {
        return mValues.containsKey(theOption);
    }

    /**
     * Sets the value of the option, replacing any earlier value.
     *
     * @return this object
     * @throws UnsupportedOperationException if these options cannot be modified
     */
    @SuppressWarnings("unchecked")
    public <V> Options set(final Option<V> theOption, final V theValue) {
        Preconditions.checkNotNull(theOption);
        checkModifiable();
        // Putting an existing key replaces the value but keeps the option's original position in
        // the order.
        mValues.put((Option<Object>) theOption, theValue);
        return this;
    }

    /**
     * Sets all the values of the given options on this object.
     *
     * @return this object
     */
    public Options setAll(final Options theOptions) {
        checkModifiable();
        // Copying a set onto itself would change nothing, so it is skipped.
        if (theOptions != this) {
            // Values are read from the source map directly, so an explicit null is copied as null
            // rather than replaced by the default.
            for (Option<Object> aOption : theOptions) {
                set(aOption, theOptions.mValues.get(aOption));
            }
        }
        return this;
    }

    /**
     * Removes the value set for the option.
     *
     * @return the value that was set, or {@code null}
     */
    @SuppressWarnings("unchecked")
    public <T> T remove(final Option<T> theOption) {
        checkModifiable();
        return (T) mValues.remove(theOption);
    }

    /**
     * Returns a modifiable copy of these options.
     */
    public Options copy() {
        return create().setAll(this);
    }

    /**
     * Returns the number of options with a value set.
     */
    public int size() {
        return mValues.size();
    }

    /**
     * Iterates over the options that have a value set.
     */
    @Override
    public Iterator<Option<Object>> iterator() {
        // Unmodifiable so the iterator's remove cannot bypass checkModifiable.
        return Iterators.unmodifiableIterator(mValues.keySet().iterator());
    }

    /**
     * Returns the options set here as a JSON object from the option names to their values.
     */
    public String toJsonString() {
        final JsonObject aObject = new JsonObject();
        // Names are unique here because options are equal exactly when their names are, so no JSON
        // member overwrites another.
        mValues.forEach((theOption, theValue) -> aObject.add(theOption.getName(), toJson(theValue)));
        return aObject.toString();
    }

    private static JsonElement toJson(final Object theValue) {
        if (theValue == null) {
            return JsonNull.INSTANCE;
        }
        else if (theValue instanceof Boolean) {
            return new JsonPrimitive((Boolean) theValue);
        }
        else if (theValue instanceof Number) {
            return new JsonPrimitive((Number) theValue);
        }
        else if (theValue instanceof char[]) {
            // Character arrays are written as text here, whereas toString masks them.
            return new JsonPrimitive(new String((char[]) theValue));
        }
        else if (theValue instanceof Iterable) {
            final JsonArray aArray = new JsonArray();
            for (Object aElem : (Iterable<?>) theValue) {
                aArray.add(toJson(aElem));
            }
            return aArray;
        }
        else {
            // Any other value, such as a string or an enum, is written as its toString text.
            return new JsonPrimitive(theValue.toString());
        }
    }

    private void checkModifiable() {
        if (!mModifiable) {
            throw new UnsupportedOperationException("These options cannot be modified");
        }
    }

    @Override
    public boolean equals(final Object theObj) {
        // Only the set values are compared; defaults and the modifiable flag do not count, so a
        // view equals the set it wraps.
        return theObj == this || (theObj instanceof Options && mValues.equals(((Options) theObj).mValues));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mValues);
    }

    @Override
    public String toString() {
        // omitNullValues leaves out options explicitly set to null; char[] values are shown as
        // **** instead of their characters.
        final MoreObjects.ToStringHelper aHelper = MoreObjects.toStringHelper("Options").omitNullValues();
        mValues.forEach((theOption, theValue) -> aHelper.add(theOption.getName(),
                                                            theValue instanceof char[] ? "****" : theValue));
        return aHelper.toString();
    }
}
