/*
 * Immutable pair of a required variable name and an optional value, with equality that works
 * across Binding implementations.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.Value;
import com.drasator.stark.query.Binding;

import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implementation of {@link Binding}: equal by name and value.
 */
public final class BindingImpl implements Binding {

    private final String mName;

    private final Value mValue;

    public BindingImpl(@Nonnull final String theName, final Value theValue) {
        // Throws NullPointerException at construction for a null name, so name() never returns
        // null.
        mName = Preconditions.checkNotNull(theName);
        mValue = theValue;
    }

    @Nonnull
    @Override
    public String name() {
        return mName;
    }

    @Override
    public Value value() {
        return mValue;
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == this) {
            return true;
        }
        else if (theObject instanceof Binding) {
            final Binding aBinding = (Binding) theObject;
            // Accepts any Binding, not only BindingImpl; Objects.equals makes two unbound bindings
            // of one name equal.
            return mName.equals(aBinding.name()) && Objects.equals(mValue, aBinding.value());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mValue);
    }

    @Override
    public String toString() {
        // Prints ?x bound to v as ?x=v, and ?x=null when unbound.
        return "?" + mName + "=" + mValue;
    }
}
