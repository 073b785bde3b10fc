/*
 * Holds one variable-to-value binding used by ValuesPlanNode: an integer variable id paired with a
 * non-null Value. Equality and hashing use both parts.
 */
package com.selrobex.drasator.plan;

import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

final class BindingImpl implements ValuesPlanNode.Binding {

    private final int mVar;
    private final Value mValue;

    public BindingImpl(int theVar, Value theValue) {

        mVar = theVar;
        // A null value fails here with a NullPointerException from checkNotNull, so equals and
        // hashCode use mValue without null checks.
        mValue = Preconditions.checkNotNull(theValue, "binding value cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    public ValuesPlanNode.Binding copy() {

        // The copy is a new binding object that holds the same Value reference.
        return new BindingImpl(mVar, mValue);
    }

    @Override
    public int getVariable() {

        return mVar;
    }

    @Override
    public Value getValue() {

        return mValue;
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(mVar, mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (theObject == null) {
            return false;
        }
        else if (theObject == this) {
            return true;
        }
        else if (theObject instanceof BindingImpl) {
            final BindingImpl aBinding = (BindingImpl) theObject;

            // Only BindingImpl instances can match. Two bindings are equal when both the id and
            // the value are equal, the same fields hashCode uses.
            return mVar == aBinding.mVar &&
                   mValue.equals(aBinding.mValue);
        } else {
            return false;
        }
    }
}
