/*
 * Holds an xsd int literal as a primitive int, built from a label parsed after trimming or from a
 * value whose canonical label is printed lazily.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#INT} holding its value as a {@code int}.
 */
public final class IntLiteral extends LazyLabelLiteral {
    private final int mValue;

    public IntLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        this.mValue = DatatypeConverter.parseInt(theLabel.trim());
    }

    public IntLiteral(final int theValue) {
        this.mValue = theValue;
    }

    public int intValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INT;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printInt(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        // Two IntLiterals are equal when their ints match, so labels "07" and "7" compare equal;
        // other objects fall back to the inherited comparison.
        if (this == theObject)
            return true;
        else if (theObject instanceof IntLiteral)
            return ((IntLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
