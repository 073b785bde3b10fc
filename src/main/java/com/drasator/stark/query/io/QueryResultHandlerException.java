/*
 * Unchecked error from a results handler. AsyncQueryResult throws it with the message "Closed" to
 * stop a parse once its result is closed.
 */
package com.drasator.stark.query.io;

/**
 * Thrown by a handler of query results that cannot handle what it was given.
 */
public class QueryResultHandlerException extends RuntimeException {
    private static final long serialVersionUID = 7203931270923460227L;

    public QueryResultHandlerException(final String theMessage) {
        super(theMessage);
    }

    public QueryResultHandlerException(final Throwable theCause) {
        super(theCause);
    }
}
