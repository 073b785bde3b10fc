/*
 * Subclass of RDFHandlerException for output failures, so callers can catch write errors apart
 * from other handler errors; being unchecked it can wrap an IOException without changing
 * RDFHandler's signatures.
 */
package com.drasator.stark.io;

/**
 * Thrown by an {@link RDFWriter} when its output cannot be written.
 */
public class WritingFailed extends RDFHandlerException {
    private static final long serialVersionUID = 4431409402387466370L;

    public WritingFailed(final String theMessage) {
        super(theMessage);
    }

    public WritingFailed(final Throwable theCause) {
        super(theCause);
    }

    public WritingFailed(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
