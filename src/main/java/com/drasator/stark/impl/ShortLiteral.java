/*
 * Holds an xsd short literal as a primitive short, built from a label parsed after trimming or
 * from a short whose canonical label is printed only when needed.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#SHORT} holding its value as a {@code short}.
 */
public final class ShortLiteral extends LazyLabelLiteral {
    private final short mValue;

    public ShortLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        // The trimmed text must parse within the short range; the label itself is handed to the
        // superclass as given, surrounding spaces included.
        this.mValue = DatatypeConverter.parseShort(theLabel.trim());
    }

    public ShortLiteral(final short theValue) {
        this.mValue = theValue;
    }

    public short shortValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.SHORT;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printShort(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof ShortLiteral)
            return ((ShortLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
