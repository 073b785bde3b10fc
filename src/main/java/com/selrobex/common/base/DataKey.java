/*
 * Names a typed slot in a DataMap; equals is not overridden, so two keys created with the same
 * name are still different keys.
 */
package com.selrobex.common.base;

/**
 * A named key of a {@link DataMap}, typed by its value. Keys are compared by identity.
 */
public final class DataKey<V> {

    private final String mName;

    private DataKey(final String theName) {
        mName = theName;
    }

    public static <V> DataKey<V> create(final String theName) {
        return new DataKey<>(theName);
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
