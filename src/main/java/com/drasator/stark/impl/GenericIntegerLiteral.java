/*
 * Stores an int-sized integer value together with its datatype. The value is parsed from a label
 * with DatatypeConverter.parseInt or given directly, in which case the label comes later from
 * printInt. Two instances are equal by value when they share the same datatype instance; otherwise
 * the superclass comparison decides.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import jakarta.xml.bind.DatatypeConverter;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A generic implementation of Literal for integer types whose boundaries are compatible with int.
 * <p>
 *
 */
public final class GenericIntegerLiteral extends LazyLabelLiteral {
    private final int mInt;
    private final Datatype mType;

    public GenericIntegerLiteral(final @Nonnull String theLabel, final @Nonnull Datatype theType) {
        // The label goes to the superclass before the datatype check, so a null datatype fails
        // only after that call. A label outside the int range or not numeric makes parseInt fail.
        super(theLabel);
        Preconditions.checkNotNull(theType);
        mType = theType;
        this.mInt = DatatypeConverter.parseInt(theLabel);
    }

    public GenericIntegerLiteral(final int theInt, final @Nonnull Datatype theType)
    {
        Preconditions.checkNotNull(theType);
        this.mInt = theInt;
        this.mType = theType;
    }

    public int intValue()
    {
        return mInt;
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
        return DatatypeConverter.printInt(mInt);
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if(theObject instanceof GenericIntegerLiteral)
        {
            GenericIntegerLiteral other = (GenericIntegerLiteral) theObject;
            // The datatype instances are compared with ==. A literal of another datatype with the
            // same number falls through to the superclass comparison instead of being matched by
            // value.
            if(other.datatype() == this.mType)
                return other.mInt == this.mInt;
            else
                return super.equals(theObject);
        }
        else
            return super.equals(theObject);
    }
}
