/*
 * Wraps a javax.xml.datatype.Duration together with the datatype given at construction. The label
 * comes lazily from computeLabel, which is the Duration's own string form. Two DurationLiterals
 * are equal by Duration equality alone, without comparing datatypes, and any other object goes to
 * the superclass comparison.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.xml.datatype.Duration;

import shadow.com.google.common.google.common.base.Preconditions;

public final class DurationLiteral extends LazyLabelLiteral {
    private final Duration mDuration;
    private final Datatype mDatatype;

    public DurationLiteral(final @Nonnull Duration theDuration, final @Nonnull Datatype theDatatype)
    {
        // Both arguments are rejected when null, before any field is assigned.
        Preconditions.checkNotNull(theDuration);
        Preconditions.checkNotNull(theDatatype);
        mDuration = theDuration;
        mDatatype = theDatatype;
    }

    public Duration durationValue()
    {
        return mDuration;
    }

    @Nonnull
    @Override
    public Datatype datatype()
    {
        return mDatatype;
    }

    @Override
    protected String computeLabel()
    {
        return mDuration.toString();
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if(theObject instanceof DurationLiteral)
        {
            DurationLiteral other = (DurationLiteral) theObject;
            // The datatype is not compared, so two literals holding the same duration are equal
            // even when their datatypes differ.
            return Objects.equals(other.mDuration, this.mDuration);
        }
        else
            return super.equals(theObject);
    }
}
