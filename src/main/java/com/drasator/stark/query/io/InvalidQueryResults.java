/*
 * Unchecked error for malformed query results. It can carry a line and a column, each -1 when
 * unknown.
 */
package com.drasator.stark.query.io;

/**
 * Thrown when query results are malformed; carries the line and column of the error when they are known
 * (-1 otherwise), and names them in its message.
 */
public class InvalidQueryResults extends RuntimeException {
    private static final long serialVersionUID = -3416095733912085601L;

    private final long mLine;

    private final long mColumn;

    public InvalidQueryResults(final String theMessage) {
        this(theMessage, -1, -1);
    }

    public InvalidQueryResults(final String theMessage, final long theLine, final long theColumn) {
        // The position goes into the message only when the line is known. ("Bad", 3, 7) gives "Bad
        // [L3:C7]" and ("Bad", 3, -1) gives "Bad [L3]". A negative line leaves the message as it
        // is, even if a column is given.
        super(theLine < 0 ? theMessage : (theColumn < 0 ? String.format("%s [L%d]", theMessage, theLine)
                                                         : String.format("%s [L%d:C%d]", theMessage, theLine, theColumn)));
        mLine = theLine;
        mColumn = theColumn;
    }

    public InvalidQueryResults(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
        // A failure that wraps a cause never carries a position.
        mLine = -1;
        mColumn = -1;
    }

    public long getLine() {
        return mLine;
    }

    public long getColumn() {
        return mColumn;
    }
}
