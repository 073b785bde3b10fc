/*
 * Wraps a BigInteger as an xsd:integer literal, either with a given label or with one computed
 * from the value. Two of these are equal when their values are equal; other literals are compared
 * through the inherited datatype, label and language check, and the hash is inherited from the
 * label.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.math.BigInteger;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A literal of {@link Datatype#INTEGER xsd:integer} holding a {@link BigInteger}.
 */
public final class BigIntegerLiteral extends LazyLabelLiteral {
    private final BigInteger mValue;

    public BigIntegerLiteral(final @Nonnull String theLabel, final @Nonnull BigInteger theValue) {
        // The given label and value are stored separately and are not checked against each other.
        super(theLabel);
        mValue = Preconditions.checkNotNull(theValue);
    }

    public BigIntegerLiteral(final @Nonnull BigInteger theValue) {
        mValue = Preconditions.checkNotNull(theValue);
    }

    public BigInteger integerValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INTEGER;
    }

    @Override
    protected String computeLabel() {
        // Plain decimal digits with no plus sign, for example "-42".
        return mValue.toString();
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof BigIntegerLiteral)
            return ((BigIntegerLiteral) theObject).mValue.equals(this.mValue);
        else
            return super.equals(theObject);
    }
}
