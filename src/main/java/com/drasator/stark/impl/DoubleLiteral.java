/*
 * Holds an xsd double literal as a primitive double. It is either parsed from a label or given
 * directly, in which case the label is printed from the value on first request.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#DOUBLE} holding its value as a {@code double}.
 */
public final class DoubleLiteral extends LazyLabelLiteral {
    private final double mValue;

    public DoubleLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        // Parsing sees the trimmed text while the superclass receives the label as written, so
        // labels such as "1.0" and "1E0" give equal literals with different labels.
        this.mValue = DatatypeConverter.parseDouble(theLabel.trim());
    }

    public DoubleLiteral(final double theValue) {
        this.mValue = theValue;
    }

    public double doubleValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.DOUBLE;
    }

    @Override
    protected String computeLabel() {
        return DatatypeConverter.printDouble(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof DoubleLiteral)
            // Double ==: a NaN literal never equals another NaN literal, and 0.0 equals -0.0.
            return ((DoubleLiteral) theObject).mValue == this.mValue;
        else
            return super.equals(theObject);
    }
}
