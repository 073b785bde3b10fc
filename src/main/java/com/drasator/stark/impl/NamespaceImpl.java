/*
 * Binds a prefix to a namespace IRI as an immutable pair. Both parts are checked non-null at
 * construction, and equality and hashing use exactly these two strings.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Namespace;

import java.util.Objects;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implementation of {@link Namespace}: equal by prefix and IRI.
 */
public final class NamespaceImpl implements Namespace {

    private final String mPrefix;

    private final String mIRI;

    public NamespaceImpl(final @Nonnull String thePrefix, final @Nonnull String theIRI) {
        mPrefix = Preconditions.checkNotNull(thePrefix, "prefix cannot be null");
        mIRI = Preconditions.checkNotNull(theIRI, "namespace IRI cannot be null");
    }

    @Nonnull
    @Override
    public String prefix() {
        return mPrefix;
    }

    @Nonnull
    @Override
    public String iri() {
        return mIRI;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPrefix, mIRI);
    }

    @Override
    public boolean equals(final Object theObject) {
        if (theObject == this)
            return true;
        else if (theObject instanceof Namespace) {
            final Namespace aNamespace = (Namespace) theObject;
            // Equality accepts any Namespace and reads its prefix and IRI through the interface,
            // so an instance here can equal another implementation holding the same pair.
            return mPrefix.equals(aNamespace.prefix()) && mIRI.equals(aNamespace.iri());
        }
        else
            return false;
    }

    @Override
    public String toString() {
        // Rendered as prefix, an equals sign, then the IRI; e.g. prefix ex prints as "ex="
        // followed by its IRI.
        return mPrefix + "=" + mIRI;
    }
}
