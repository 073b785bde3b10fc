/*
 * Narrows InvalidRDF to literal problems so they can be caught on their own; both constructors
 * pass straight through, keeping the same position handling.
 */
package com.drasator.stark.io;

/**
 * Thrown when the label of a literal is not valid for its datatype or its language tag is not valid.
 */
public class InvalidLiteral extends InvalidRDF {
    private static final long serialVersionUID = -4286437019562212813L;

    public InvalidLiteral(final String theMessage) {
        super(theMessage);
    }

    public InvalidLiteral(final String theMessage, final long theLine, final long theColumn) {
        super(theMessage, theLine, theColumn);
    }
}
