/*
 * Provides exactly two shared xsd:boolean literals, labeled "true" and "false", each also exposing
 * its primitive value. The private constructor means no other instances exist, and equality and
 * hashing come from the label-based base class.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * The two {@link Datatype#BOOLEAN xsd:boolean} literals with the canonical labels.
 */
public final class BooleanLiteral extends AbstractLiteral {

    public static final BooleanLiteral TRUE = new BooleanLiteral(true);

    public static final BooleanLiteral FALSE = new BooleanLiteral(false);

    private final boolean mValue;

    private BooleanLiteral(final boolean theValue) {
        // Boolean.toString gives the canonical labels "true" and "false".
        super(Boolean.toString(theValue));
        mValue = theValue;
    }

    public boolean booleanValue() {
        return mValue;
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.BOOLEAN;
    }

    /**
     * Keeps the two instances unique across serialization, so that identity comparison holds.
     */
    private Object readResolve() {
        return mValue ? TRUE : FALSE;
    }
}
