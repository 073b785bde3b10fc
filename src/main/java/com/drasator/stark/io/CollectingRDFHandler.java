/*
 * Gathers parsed statements into a caller-supplied collection and reported prefixes into its own
 * namespace set, ignoring start and end.
 */
package com.drasator.stark.io;

import com.drasator.stark.Statement;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * An {@link RDFHandler} that collects the statements into a collection, and the namespaces.
 *
 * @param <T> the type of the collection
 */
public class CollectingRDFHandler<T extends Collection<Statement>> extends AbstractRDFHandler {

    private final T mStatements;

    private final com.drasator.stark.impl.NamespacesImpl mNamespaces = new com.drasator.stark.impl.NamespacesImpl();

    public CollectingRDFHandler(@Nonnull final T theCollection) {
        // The collection is kept, not copied, and result returns this same instance. A Set
        // therefore drops duplicate statements, while a List keeps them in arrival order.
        mStatements = theCollection;
    }

    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) {
        // A prefix reported twice keeps only its latest IRI.
        mNamespaces.add(thePrefix, theIRI);
    }

    @Override
    public void handle(@Nonnull final Statement theStatement) {
        mStatements.add(theStatement);
    }

    /**
     * The statements collected.
     */
    @Nonnull
    public T result() {
        return mStatements;
    }

    /**
     * The namespaces reported.
     */
    @Nonnull
    public com.drasator.stark.Namespaces namespaces() {
        return mNamespaces;
    }
}
