package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * A namespace: a prefix bound to an IRI. Namespaces sort by prefix, then IRI.
 */
public interface Namespace extends Comparable<Namespace> {

    @Nonnull
    String prefix();

    @Nonnull
    String iri();

    @Override
    default int compareTo(@Nonnull final Namespace theOther) {
        final int aResult = prefix().compareTo(theOther.prefix());
        return aResult != 0 ? aResult : iri().compareTo(theOther.iri());
    }
}
