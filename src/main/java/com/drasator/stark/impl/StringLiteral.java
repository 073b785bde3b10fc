/*
 * Represents a plain xsd string literal that stores only its label, with the datatype fixed to
 * STRING and everything else inherited.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;

import javax.annotation.Nonnull;

/**
 * A literal of {@link Datatype#STRING xsd:string}.
 */
public final class StringLiteral extends AbstractLiteral {

    public StringLiteral(final @Nonnull String theLabel) {
        super(theLabel);
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return Datatype.STRING;
    }
}
