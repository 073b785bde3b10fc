/*
 * Holds an xsd long literal as a primitive long, either parsed from trimmed label text or given
 * directly with its canonical label printed on first use.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#LONG} holding its value as a {@code long}.
 */
public final class LongLiteral extends LazyLabelLiteral {
    private final long mValue;

    public LongLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        this.mValue = DatatypeConverter.parseLong(theLabel.trim());
    }

    public LongLiteral(final long theValue) {
        this.mValue = theValue;
    }

    public long longValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.LONG;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printLong(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        // Equality is by numeric value among LongLiterals only, so labels "+5" and "5" compare
        // equal; anything else uses the inherited comparison.
        if (this == theObject)
            return true;
        else if (theObject instanceof LongLiteral)
            return ((LongLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
