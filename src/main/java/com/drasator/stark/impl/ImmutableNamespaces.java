package com.drasator.stark.impl;

import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An immutable collection of namespaces implemented in the form of an {@link
 * ImmutableSet ImmutableSet&lt;Namespace&gt;}.
 */
public final class ImmutableNamespaces implements Namespaces {

    /**
     * One shared instance, returned by empty().
     */
    private static final Namespaces EMPTY = new ImmutableNamespaces(ImmutableSet.of());

    private final Collection<Namespace> mNamespaces;

    /**
     * Creates a new namespace set comprised of the given namespaces.
     *
     * @param theNamespaces The namespaces to include in this collectin.
     */
    public ImmutableNamespaces(final Namespace... theNamespaces) {
        // Copied, so later changes to the array have no effect. Duplicates collapse, iteration
        // keeps first-insertion order, and a null element throws.
        mNamespaces = ImmutableSet.copyOf(theNamespaces);
    }

    /**
     * Create a new namespace set using the given collection of namespaces.
     *
     * @param theNamespaces The namespaces to include in this collection.
     */
    public ImmutableNamespaces(final Iterable<Namespace> theNamespaces) {
        mNamespaces = ImmutableSet.copyOf(theNamespaces);
    }

    /**
     * Creates a new namespace set with a single entry using the given prefix
     * and IRI.
     *
     * @param thePrefix The prefix for this namesapce.
     * @param theIRI The IRI for this namesapce.
     * @return A new namespace set with a single entry.
     */
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final String thePrefix, @Nonnull String theIRI) {
        return new ImmutableNamespaces(new NamespaceImpl(thePrefix, theIRI));
    }

    /**
     * Combines the given namespaces into a new namespace set.
     *
     * @param theNamespaces The next set of namespaces to include.
     * @param theOtherNamespaces Other namespace sets to include.
     * @return A new namespaces instance which contains all of the given namespaces.
     */
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Iterable<Namespace> theNamespaces,
            @Nonnull final Iterable<Namespace>... theOtherNamespaces) {
        final ImmutableSet.Builder<Namespace> aBuilder = ImmutableSet.<Namespace> builder().addAll(theNamespaces);
        // Sets are added in argument order; a namespace already seen is not added again.
        Stream.of(theOtherNamespaces).forEach(aBuilder::addAll);
        return new ImmutableNamespaces(aBuilder.build());
    }

    /**
     * Creates a new namespace collection using the given map.
     *
     * @param theNamespaces The map of namespaces.
     * @return A new namespace set containing all elements of the given map.
     */
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Map<String, String> theNamespaces) {
        final ImmutableSet.Builder<Namespace> aBuilder = ImmutableSet.builder();
        // Each entry becomes a NamespaceImpl, in the map's iteration order.
        theNamespaces.entrySet().stream().map(e -> new NamespaceImpl(e.getKey(), e.getValue())).forEach(aBuilder::add);
        return new ImmutableNamespaces(aBuilder.build());
    }

    /**
     * Creates a new namespace set using the give collection.
     *
     * @param theNamespaces The collection of namespaces to include in this namespace.
     * @return A new namespace set containing all of the namespaces elements in
     * the given collection.
     */
    @Nonnull
    public static ImmutableNamespaces of(@Nonnull final Iterable<Namespace> theNamespaces) {
        return new ImmutableNamespaces(ImmutableSet.copyOf(theNamespaces));
    }

    /**
     * Returns an empty namespaces instance.
     *
     * @return An empty namespaces instance.
     */
    @Nonnull
    public static Namespaces empty() {
        return EMPTY;
    }

    @Nonnull
    @Override
    public Iterator<Namespace> iterator() {
        // The iterator comes from an ImmutableSet, so remove throws UnsupportedOperationException.
        return mNamespaces.iterator();
    }

    @Override
    public boolean equals(Object theObject) {
        if (this == theObject)
            return true;
        else if (theObject == null || getClass() != theObject.getClass())
            return false;
        else {
            ImmutableNamespaces aNamespaces = (ImmutableNamespaces) theObject;
            // Set equality ignores order, and only another ImmutableNamespaces can be equal.
            return Objects.equals(mNamespaces, aNamespaces.mNamespaces);
        }
    }

    @Override
    public int hashCode() {
        // Set hash, consistent with the order-insensitive equals.
        return Objects.hashCode(mNamespaces);
    }
}
