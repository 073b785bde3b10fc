/*
 * Keeps a literal's label together with an explicit datatype IRI and Datatype, both checked
 * non-null. The label is stored as given and never checked against the datatype.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A literal that keeps its label and its datatype IRI, for user defined datatypes and for labels that are
 * not valid for their built-in datatype.
 */
public final class TypedLiteral extends AbstractLiteral {

    private final IRI mDatatypeIRI;

    private final Datatype mDatatype;

    public TypedLiteral(final @Nonnull String theLabel, final @Nonnull IRI theDatatypeIRI, final @Nonnull Datatype theDatatype) {
        super(theLabel);
        mDatatypeIRI = Preconditions.checkNotNull(theDatatypeIRI, "datatype IRI cannot be null");
        mDatatype = Preconditions.checkNotNull(theDatatype, "datatype cannot be null");
    }

    @Nonnull
    @Override
    public Datatype datatype() {
        return mDatatype;
    }

    @Nonnull
    @Override
    public IRI datatypeIRI() {
        // Returns the IRI given at construction rather than one derived from datatype(), so a
        // user-defined IRI survives alongside its Datatype.
        return mDatatypeIRI;
    }
}
