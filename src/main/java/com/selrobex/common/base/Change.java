/*
 * Pairs an enum change type with the data it describes, and lets that pair be closed, compared and
 * printed. Closing a change closes its data only when the data is itself AutoCloseable, so a
 * ChangeList can close any change the same way.
 */
package com.selrobex.common.base;

import java.util.Objects;

import shadow.com.google.common.google.common.base.MoreObjects;

/**
 * Objects for communicating on changes that have occurred to some data
 */
public final class Change<E extends Enum & ChangeType, T> implements AutoCloseable {

    @Override
    public void close() throws Exception {
        // Data that is not AutoCloseable, including null (instanceof is false for null), is left
        // untouched.
        if (mChange instanceof AutoCloseable) {
            ((AutoCloseable) mChange).close();
        }
    }

    private final E mChangeType;

    private final T mChange;

    private Change(E theChangeType, T theChange) {
        mChangeType = theChangeType;
        mChange = theChange;
    }

    public E getChangeType() {
        return mChangeType;
    }

    /**
     * Compares by reference, so a constant from another enum type never matches, even if it has
     * the same name.
     */
    public <C extends Enum & ChangeType> boolean is(C theType) {
        return mChangeType == theType;
    }

    public T getChange() {
        return mChange;
    }

    public static <E extends Enum & ChangeType, T> Change<E, T> of(E theType, T theChange) {
        return new Change<>(theType, theChange);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        else if (theObj == null) {
            return false;
        }
        else if (theObj instanceof Change) {
            Change aChange = (Change) theObj;
            // Enum constants are singletons, so the type is compared with ==, while the data may
            // be null on either side.
            return mChangeType == aChange.getChangeType() && Objects.equals(mChange, aChange.getChange());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mChange, mChangeType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Change")
                .add("type", mChangeType)
                .add("data", mChange)
                .toString();
    }

}
