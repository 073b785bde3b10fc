/*
 * Unchecked exception that writers raise when output fails. The cause-taking constructors let an
 * IOException from the underlying stream pass out without a checked throws clause.
 */
package com.drasator.stark.query.io;

/**
 * Thrown by a {@link QueryResultWriter} when its output cannot be written.
 */
public class ResultWritingFailed extends RuntimeException {
    private static final long serialVersionUID = 5102373947823470931L;

    public ResultWritingFailed(final String theMessage) {
        super(theMessage);
    }

    public ResultWritingFailed(final Throwable theCause) {
        super(theCause);
    }

    public ResultWritingFailed(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
    }
}
