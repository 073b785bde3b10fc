/*
 * An immutable labelled edge whose equality and hash cover the label and both ends in order, so
 * a-to-b and b-to-a are different edges even with the same label.
 */
package com.selrobex.common.graph;

import java.util.Objects;

/**
 * An {@link Edge}. Two edges are equal if they have the same label and ends.
 */
public class EdgeImpl<V, E> implements Edge<V, E> {

    private final E mLabel;

    private final V mStart;

    private final V mEnd;

    public EdgeImpl(final E theLabel, final V theStart, final V theEnd) {
        mLabel = theLabel;
        mStart = theStart;
        mEnd = theEnd;
    }

    /**
     * An edge with no label.
     */
    public EdgeImpl(final V theStart, final V theEnd) {
        this(null, theStart, theEnd);
    }

    @Override
    public E getLabel() {
        return mLabel;
    }

    @Override
    public V getStart() {
        return mStart;
    }

    @Override
    public V getEnd() {
        return mEnd;
    }

    /**
     * For a loop edge whose ends are equal, the first test matches and the vertex itself is
     * returned.
     */
    @Override
    public V getOtherEnd(final V theVertex) {
        if (Objects.equals(theVertex, mStart)) {
            return mEnd;
        }
        if (Objects.equals(theVertex, mEnd)) {
            return mStart;
        }
        throw new IllegalArgumentException(theVertex + " is not an end of " + this);
    }

    /**
     * Only another EdgeImpl can be equal, and a null label equals only a null label.
     */
    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (!(theObj instanceof EdgeImpl)) {
            return false;
        }
        final EdgeImpl<?, ?> aOther = (EdgeImpl<?, ?>) theObj;
        return Objects.equals(mLabel, aOther.mLabel) && Objects.equals(mStart, aOther.mStart) && Objects.equals(mEnd, aOther.mEnd);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mLabel, mStart, mEnd);
    }

    @Override
    public String toString() {
        // An edge labelled x prints as "a -x-> b", and an unlabelled one as "a --> b".
        return mStart + " -" + (mLabel == null ? "" : mLabel) + "-> " + mEnd;
    }
}
