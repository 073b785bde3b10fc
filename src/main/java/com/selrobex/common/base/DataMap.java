/*
 * Stores values per DataKey in an IdentityHashMap, so lookups match the key instance rather than
 * its name.
 */
package com.selrobex.common.base;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Values stored under typed {@link DataKey keys}.
 */
public final class DataMap {

    private final Map<DataKey<?>, Object> mValues = new IdentityHashMap<>(4);

    private DataMap() {
    }

    public static DataMap of() {
        return new DataMap();
    }

    @SuppressWarnings("unchecked")
    public <V> V get(final DataKey<V> theKey) {
        // Returns null both for an absent key and for a stored null.
        return (V) mValues.get(theKey);
    }

    public <V> void set(final DataKey<V> theKey, final V theValue) {
        mValues.put(theKey, theValue);
    }

    @SuppressWarnings("unchecked")
    public <V> V remove(final DataKey<V> theKey) {
        return (V) mValues.remove(theKey);
    }
}
