package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * A namespace: a prefix bound to an IRI.
 */
public interface Namespace {

    @Nonnull
    String prefix();

    @Nonnull
    String iri();
}
