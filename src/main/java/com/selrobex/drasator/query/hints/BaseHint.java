package com.selrobex.drasator.query.hints;

import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;

public class BaseHint<T> implements Hint<T> {

    private final String mName;

    private final T mValue;

    public BaseHint(final String theName, final T theValue) {
        mName = Preconditions.checkNotNull(theName);
        mValue = theValue;
    }

    @Override
    public String name() {
        return mName;
    }

    @Override
    public T value() {
        return mValue;
    }

    @Override
    public String toString() {
        return "#pragma " + mName + " " + mValue;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain BaseHint even
        // with the same name and value.
        if (o == null || getClass() != o.getClass()) return false;

        final BaseHint<?> baseHint = (BaseHint<?>) o;
        return mName.equals(baseHint.mName) && Objects.equals(mValue, baseHint.mValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue);
    }
}
