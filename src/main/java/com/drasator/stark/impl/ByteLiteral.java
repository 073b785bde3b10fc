/*
 * Holds an xsd byte literal as a primitive byte. It is built either by parsing a label or from a
 * value whose label is printed only when asked for, and equality compares the numeric values.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#BYTE} holding its value as a {@code byte}.
 */
public final class ByteLiteral extends LazyLabelLiteral {
    private final byte mValue;

    public ByteLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        // Whitespace around the label is trimmed only for parsing, so " 7 " yields value 7 while
        // the untrimmed text goes to the superclass.
        this.mValue = DatatypeConverter.parseByte(theLabel.trim());
    }

    public ByteLiteral(final byte theValue) {
        this.mValue = theValue;
    }

    public byte byteValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.BYTE;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printByte(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof ByteLiteral)
            return ((ByteLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
