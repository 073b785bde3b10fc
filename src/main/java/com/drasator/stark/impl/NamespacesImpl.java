/*
 * Keeps prefix-to-namespace bindings in insertion order, one namespace per prefix. The add
 * overloads replace an existing binding and return this for chaining, while offer keeps the first
 * binding. Lookups, size and iteration all read the same map.
 */
package com.drasator.stark.impl;

import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * A mutable collection of namespaces, one per prefix: adding a namespace for a bound prefix replaces it.
 * Not thread safe.
 */
public final class NamespacesImpl implements Namespaces {

    /**
     * A LinkedHashMap keeps first-insertion order, so rebinding a prefix with put replaces the
     * value but keeps the prefix's original position.
     */
    private final Map<String, Namespace> mNamespaces = new LinkedHashMap<>();

    public NamespacesImpl() {
    }

    public NamespacesImpl(final @Nonnull Iterable<Namespace> theNamespaces) {
        add(theNamespaces);
    }

    /**
     * Adds (or rebinds) the namespace.
     */
    @Nonnull
    public NamespacesImpl add(final @Nonnull Namespace theNamespace) {
        mNamespaces.put(theNamespace.prefix(), theNamespace);
        return this;
    }

    @Nonnull
    public NamespacesImpl add(final @Nonnull String thePrefix, final @Nonnull String theIRI) {
        return add(new NamespaceImpl(thePrefix, theIRI));
    }

    @Nonnull
    public NamespacesImpl add(final @Nonnull Iterable<Namespace> theNamespaces) {
        // Each element goes through add, so a later namespace with a repeated prefix overwrites an
        // earlier one; an empty iterable changes nothing.
        theNamespaces.forEach(this::add);
        return this;
    }

    @Nonnull
    public NamespacesImpl addAll(final @Nonnull Iterable<Namespace> theNamespaces) {
        return add(theNamespaces);
    }

    /**
     * Adds the namespace only if its prefix is not bound yet.
     *
     * @return whether it was added
     */
    public boolean offer(final @Nonnull Namespace theNamespace) {
        // putIfAbsent returns null only when the prefix was unbound, because every path in stores
        // a namespace whose prefix() was already called. An existing binding is left untouched and
        // false is returned.
        return mNamespaces.putIfAbsent(theNamespace.prefix(), theNamespace) == null;
    }

    /**
     * Removes the namespace bound to the prefix.
     */
    @Nonnull
    public NamespacesImpl remove(final @Nonnull String thePrefix) {
        mNamespaces.remove(thePrefix);
        return this;
    }

    public void clear() {
        mNamespaces.clear();
    }

    @Nonnull
    @Override
    public Optional<String> iri(@Nonnull final String thePrefix) {
        return Optional.ofNullable(mNamespaces.get(thePrefix)).map(Namespace::iri);
    }

    @Override
    public boolean isEmpty() {
        return mNamespaces.isEmpty();
    }

    @Override
    public int size() {
        return mNamespaces.size();
    }

    @Nonnull
    @Override
    public Iterator<Namespace> iterator() {
        return mNamespaces.values().iterator();
    }

    @Override
    public boolean equals(final Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject instanceof NamespacesImpl)
            return mNamespaces.equals(((NamespacesImpl) theObject).mNamespaces);
        else
            return false;
    }

    @Override
    public int hashCode() {
        return mNamespaces.hashCode();
    }

    @Override
    public String toString() {
        return mNamespaces.values().toString();
    }
}
