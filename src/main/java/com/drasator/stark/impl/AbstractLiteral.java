/*
 * Holds a literal's label and gives literal implementations one shared equality: any two Literal
 * objects with the same datatype, label and language are equal, whatever their class. Subclasses
 * supply datatype() and, when built with the no-argument constructor, their own label.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;

import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base class for literals that hold their label. Two literals are equal when they have the same
 * datatype, label and language.
 */
public abstract class AbstractLiteral implements Literal {

    /**
     * Null only for subclasses built without a label; label() returns this field as it is, so
     * those subclasses provide the label themselves.
     */
    protected String mLabel;

    public AbstractLiteral(final @Nonnull String theLabel) {
        mLabel = Preconditions.checkNotNull(theLabel, "literal label cannot be null");
    }

    /**
     * For subclasses that compute their label on demand.
     */
    protected AbstractLiteral() {
    }

    @Nonnull
    @Override
    public String label() {
        return mLabel;
    }

    /**
     * The hash of the label and datatype, as {@link CalendarLiteral} hashes, so that literals of different
     * implementations that are equal hash alike.
     */
    @Override
    public int hashCode() {
        // Calls label() rather than reading the field, so subclasses that compute their label
        // lazily are hashed by the computed label.
        return Objects.hash(label(), datatype(), datatypeIRI());
    }

    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject) {
            return true;
        }
        else if (theObject instanceof Literal) {
            final Literal aLiteral = (Literal) theObject;
            // Any Literal implementation is compared, so literals of different classes can be
            // equal.
            return Datatype.datatypesEqual(this, aLiteral)
                   && label().equals(aLiteral.label())
                   && lang().equals(aLiteral.lang());
        }
        else {
            return false;
        }
    }

    @Override
    public String toString() {
        return Literal.str(this);
    }
}
