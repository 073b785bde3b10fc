/*
 * Represents a blank node by a non-null id. It equals any BNode with the same id, hashes by that
 * id, and prints as "_:" followed by the id, for example "_:b1".
 */
package com.drasator.stark.impl;

import com.drasator.stark.BNode;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implementation of {@link BNode}: equal by id.
 */
public final class BNodeImpl implements BNode {
    /**
     * Pins the serialization version of this class.
     */
    private static final long serialVersionUID = -2231542876549101343L;

    private final String mId;

    public BNodeImpl(final @Nonnull String theId) {
        mId = Preconditions.checkNotNull(theId, "blank node id cannot be null");
    }

    @Nonnull
    @Override
    public String id() {
        return mId;
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public boolean equals(final Object theObject) {
        // Compares with any BNode implementation, not only this class.
        if (theObject == this)
            return true;
        else if (theObject instanceof BNode)
            return mId.equals(((BNode) theObject).id());
        else
            return false;
    }

    @Override
    public String toString() {
        return "_:" + mId;
    }
}
