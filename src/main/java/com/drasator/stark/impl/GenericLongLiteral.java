/*
 * Stores a long-sized integer value together with its datatype. The value is parsed from a label
 * with DatatypeConverter.parseLong or given directly, in which case the label comes later from
 * printLong. Two instances are equal by value only when they share the same datatype instance;
 * otherwise the superclass comparison decides.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

/**
 * A generic implementation of Literal for long types whose boundaries are compatible with long.
 * <p>
 *
 */
public final class GenericLongLiteral extends LazyLabelLiteral {
    private final long mValue;
    private final Datatype mType;

    public GenericLongLiteral(final @Nonnull String theLabel, final @Nonnull Datatype theType) {
        // The label is passed on unchanged to the superclass. A non-numeric label or one outside
        // the long range makes parseLong fail.
        super(theLabel);
        mType = theType;
        this.mValue = DatatypeConverter.parseLong(theLabel);
    }

    public GenericLongLiteral(final long theValue, final @Nonnull Datatype theType)
    {
        this.mValue = theValue;
        this.mType = theType;
    }

    public long longValue()
    {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype()
    {
        return mType;
    }

    @Override
    protected String computeLabel()
    {
        return DatatypeConverter.printLong(mValue);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if(theObject instanceof GenericLongLiteral)
        {
            GenericLongLiteral other = (GenericLongLiteral) theObject;
            // The datatype instances are compared by reference. A mismatch falls through to the
            // superclass comparison rather than comparing numbers.
            if(other.datatype() == this.mType)
                return other.mValue == this.mValue;
            else
                return super.equals(theObject);
        }
        else
            return super.equals(theObject);
    }
}
