/*
 * Unchecked exception for query text that fails parsing or checks, so callers need not declare it.
 */
package com.drasator.stark.query;

/**
 * Thrown when a query cannot be parsed or is not valid.
 */
public class MalformedQuery extends RuntimeException {
    /**
     * Keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 2290418237623423101L;

    public MalformedQuery(final String theMessage) {
        super(theMessage);
    }

    public MalformedQuery(final Throwable theCause) {
        super(theCause);
    }

    public MalformedQuery(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
