/*
 * A checked exception carrying only a message; callers of getCanonicalRepresentation must declare
 * or catch it.
 */
package com.clarkparsia.pellet.datatypes.exceptions;

/**
 * Thrown for a literal whose lexical form is not in the lexical space of its datatype.
 */
public class InvalidLiteralException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidLiteralException(final String theMessage) {
		super(theMessage);
	}
}
