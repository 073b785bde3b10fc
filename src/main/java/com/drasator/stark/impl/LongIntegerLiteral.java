/*
 * Holds an xsd integer literal as a long. Unlike the other numeric literals it never parses, so a
 * caller building from a label must pass the matching value itself.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#INTEGER xsd:integer} whose value fits in a {@code long}.
 */
public final class LongIntegerLiteral extends LazyLabelLiteral {
    private final long mValue;

    public LongIntegerLiteral(final @Nonnull String theLabel, final long theValue) {
        super(theLabel);
        mValue = theValue;
    }

    public LongIntegerLiteral(final long theValue) {
        mValue = theValue;
    }

    public long longValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.INTEGER;
    }

    @Override
    protected String computeLabel() {
        // The canonical label is plain decimal, e.g. value -42 prints "-42", and this is what
        // hashCode uses whatever label was given.
        return Long.toString(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof LongIntegerLiteral)
            return ((LongIntegerLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
