/*
 * Holds an xsd:float value, either parsed from a label with DatatypeConverter.parseFloat or given
 * directly, in which case the label is produced later by printFloat.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * An implementation of Literal for the {@link Datatype#FLOAT} data type.
 *
 */
public final class FloatLiteral extends LazyLabelLiteral {
    private final float mValue;

    public FloatLiteral(final @Nonnull String theLabel) {
        // The given label is handed to the superclass as it is, while the value is parsed from it;
        // an unparsable label makes construction fail.
        super(theLabel);
        this.mValue = DatatypeConverter.parseFloat(theLabel);
    }

    public FloatLiteral(final float theValue)
    {
        this.mValue = theValue;
    }

    public float floatValue()
    {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype()
    {
        return Datatype.FLOAT;
    }

    @Override
    protected String computeLabel()
    {
        return DatatypeConverter.printFloat(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if(theObject instanceof FloatLiteral)
        {
            FloatLiteral other = (FloatLiteral) theObject;
            // This is primitive float equality, so a NaN value equals only the same instance, and
            // 0.0 equals -0.0.
            return (other.mValue == this.mValue);
        }
        else
            return super.equals(theObject);
    }
}
