/*
 * Unchecked exception for a failed query run that can record whether its cause was already logged.
 * Handlers can check that flag to avoid logging the error twice.
 */
package com.drasator.stark.query;

/**
 * Thrown when the execution of a query fails.
 */
public class QueryExecutionFailure extends RuntimeException {
    private static final long serialVersionUID = -1230893726151542791L;

    /**
     * Not final because forLoggedError sets it after construction; it is false for every public
     * constructor.
     */
    private boolean mLogged = false;

    public QueryExecutionFailure(final String theMessage) {
        super(theMessage);
    }

    public QueryExecutionFailure(final Throwable theCause) {
        super(theCause);
    }

    public QueryExecutionFailure(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }

    /**
     * A failure for an error that was logged already, so that it is not logged again.
     */
    public static QueryExecutionFailure forLoggedError(final Throwable theCause) {
        final QueryExecutionFailure aFailure = new QueryExecutionFailure(theCause);
        // Wraps only the cause, so the message is the one Throwable(Throwable) builds from that
        // cause.
        aFailure.mLogged = true;
        return aFailure;
    }

    /**
     * Whether the error was logged already.
     */
    public boolean isLogged() {
        return mLogged;
    }
}
