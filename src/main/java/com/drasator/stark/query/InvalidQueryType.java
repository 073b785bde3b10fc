/*
 * Unchecked exception for a query whose type does not match how it is run, with the three usual
 * constructors.
 */
package com.drasator.stark.query;

/**
 * Thrown when a query is not of the type that was asked for (e.g. a graph query run as a select query).
 */
public class InvalidQueryType extends RuntimeException {
    /**
     * Fixes the version of the serialized form.
     */
    private static final long serialVersionUID = 8451249035576322411L;

    public InvalidQueryType(final String theMessage) {
        super(theMessage);
    }

    public InvalidQueryType(final Throwable theCause) {
        super(theCause);
    }

    public InvalidQueryType(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
