package com.drasator.stark;

import javax.annotation.Nonnull;

/**
 * An IRI, split into its namespace and its local name.
 */
public interface IRI extends Resource {

    /**
     * The namespace of the IRI: everything up to and including the last '#', '/' or ':'.
     */
    @Nonnull
    String namespace();

    /**
     * The local name of the IRI: what follows its {@link #namespace() namespace}.
     */
    @Nonnull
    String localName();
}
