/*
 * Wraps a BigDecimal as an xsd:decimal literal, either parsing a given label or computing a label
 * from the value when needed. Between these literals equality is numeric, so values that differ
 * only in scale are equal; with other Literal types it falls back to datatype, label and language.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.math.BigDecimal;
import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A literal of {@link Datatype#DECIMAL xsd:decimal} holding a {@link BigDecimal}.
 */
public final class BigDecimalLiteral extends LazyLabelLiteral {
    private final BigDecimal mValue;

    public BigDecimalLiteral(final @Nonnull String theLabel) {
        super(theLabel);
        // The label is kept as written, while the value is parsed from it trimmed and without a
        // leading plus, so " +1.50 " keeps that label but holds 1.50.
        mValue = new BigDecimal(theLabel.trim().startsWith("+") ? theLabel.trim().substring(1) : theLabel.trim());
    }

    public BigDecimalLiteral(final @Nonnull BigDecimal theValue) {
        // No label is stored here; computeLabel builds it from the value.
        mValue = Preconditions.checkNotNull(theValue);
    }

    public BigDecimal decimalValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.DECIMAL;
    }

    /**
     * The canonical xsd:decimal form: no exponent, at least one digit after the point.
     */
    @Override
    protected String computeLabel() {
        final String aPlain = mValue.toPlainString();
        // The plain form keeps the scale and adds ".0" to whole numbers: 12 gives "12.0", 1.50
        // gives "1.50", and 1E+3 gives "1000.0".
        return aPlain.indexOf('.') < 0 ? aPlain + ".0" : aPlain;
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof BigDecimalLiteral)
            // compareTo, so that 1.0 and 1.00 are equal
            return ((BigDecimalLiteral) theObject).mValue.compareTo(this.mValue) == 0;
        else
            return super.equals(theObject);
    }

    @Override
    public int hashCode() {
        // the canonical label, so that values equal by compareTo hash alike regardless of scale
        final String aPlain = mValue.signum() == 0 ? "0" : mValue.stripTrailingZeros().toPlainString();
        // For example 1.50 and 1.5 both hash the label "1.5", and 0.00 hashes "0.0".
        return Objects.hash(aPlain.indexOf('.') < 0 ? aPlain + ".0" : aPlain, datatype(), datatypeIRI());
    }
}
