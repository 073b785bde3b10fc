/*
 * Unchecked exception for handler failures; since it extends RuntimeException it passes through
 * parser and writer loops without throws clauses, and WritingFailed narrows it to output errors.
 */
package com.drasator.stark.io;

/**
 * Thrown by an {@link RDFHandler} that cannot handle what it was given.
 */
public class RDFHandlerException extends RuntimeException {
    private static final long serialVersionUID = -1931215293637533642L;

    public RDFHandlerException(final String theMessage) {
        super(theMessage);
    }

    public RDFHandlerException(final Throwable theCause) {
        super(theCause);
    }

    public RDFHandlerException(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
