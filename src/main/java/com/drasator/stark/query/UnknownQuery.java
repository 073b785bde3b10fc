/*
 * Unchecked exception for a query that cannot be found, built from a message, a cause, or both.
 */
package com.drasator.stark.query;

/**
 * Thrown when a query (e.g. a stored query) is not known.
 */
public class UnknownQuery extends RuntimeException {
    /**
     * Fixes the version of the serialized form.
     */
    private static final long serialVersionUID = 4098341272659330712L;

    public UnknownQuery(final String theMessage) {
        super(theMessage);
    }

    public UnknownQuery(final Throwable theCause) {
        super(theCause);
    }

    public UnknownQuery(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
