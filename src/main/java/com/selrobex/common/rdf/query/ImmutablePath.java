/*
 * Holds a path as a copied, unmodifiable list of edges plus the start and end bindings, and
 * compares equal to any Path, of whatever class, whose edges and bindings are equal. The bindings
 * and the edges themselves are kept as given, so the immutability covers only the list.
 */
package com.selrobex.common.rdf.query;

import java.util.List;
import java.util.Objects;

import com.drasator.stark.query.BindingSet;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link Path} that cannot change.
 */
public final class ImmutablePath implements Path {

    private final ImmutableList<Edge> mEdges;

    private final BindingSet mStartBindings;

    private final BindingSet mEndBindings;

    public ImmutablePath(final List<Edge> theEdges, final BindingSet theStartBindings, final BindingSet theEndBindings) {
        // The copy cuts the path off from later changes to the caller's list; a null list or null
        // element fails here, since Guava's immutable lists reject nulls.
        mEdges = ImmutableList.copyOf(theEdges);
        mStartBindings = theStartBindings;
        mEndBindings = theEndBindings;
    }

    @Override
    public List<Edge> getEdges() {
        return mEdges;
    }

    @Override
    public BindingSet getPathStartBindings() {
        return mStartBindings;
    }

    @Override
    public BindingSet getPathEndBindings() {
        return mEndBindings;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (!(theObj instanceof Path)) {
            return false;
        }
        final Path aOther = (Path) theObj;
        return mEdges.equals(aOther.getEdges()) && Objects.equals(mStartBindings, aOther.getPathStartBindings())
               && Objects.equals(mEndBindings, aOther.getPathEndBindings());
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEdges, mStartBindings, mEndBindings);
    }

    @Override
    public String toString() {
        return mStartBindings + " " + mEdges + " " + mEndBindings;
    }
}
