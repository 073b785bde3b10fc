/*
 * Holds an xsd integer literal in a primitive int. A label is parsed with the int converter, so
 * its value must fit that range, and values given directly get their label printed on demand.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#INTEGER} holding a value in the range of an {@code int}.
 */
public final class IntegerLiteral extends LazyLabelLiteral {
    private final int mValue;

    public IntegerLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        this.mValue = DatatypeConverter.parseInt(theLabel.trim());
    }

    public IntegerLiteral(final int theValue) {
        this.mValue = theValue;
    }

    public int intValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INTEGER;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printInt(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof IntegerLiteral)
            return ((IntegerLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
