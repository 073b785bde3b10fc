/*
 * An unchecked exception for bad RDF input that records an optional line and column and formats
 * them into its message. The cause constructor leaves both at -1 and its message unchanged.
 */
package com.drasator.stark.io;

/**
 * Thrown when RDF input is malformed; carries the line and column of the error when they are known
 * (-1 otherwise), and names them in its message.
 */
public class InvalidRDF extends RuntimeException {
    private static final long serialVersionUID = 6452948712362148590L;

    private final long mLine;

    private final long mColumn;

    public InvalidRDF(final String theMessage) {
        this(theMessage, -1, -1);
    }

    public InvalidRDF(final String theMessage, final long theLine, final long theColumn) {
        super(message(theMessage, theLine, theColumn));
        mLine = theLine;
        mColumn = theColumn;
    }

    public InvalidRDF(final String theMessage, final Throwable theCause) {
        super(theMessage, theCause);
        mLine = -1;
        mColumn = -1;
    }

    private static String message(final String theMessage, final long theLine, final long theColumn) {
        if (theLine < 0) {
            return theMessage;
        }
        return theColumn < 0 ? String.format("%s [L%d]", theMessage, theLine) : String.format("%s [L%d:C%d]", theMessage, theLine, theColumn);
    }

    /**
     * The line (1-based) of the error, or -1 if unknown.
     */
    public long getLine() {
        return mLine;
    }

    /**
     * The column (1-based) of the error, or -1 if unknown.
     */
    public long getColumn() {
        return mColumn;
    }
}
