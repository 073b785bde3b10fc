/*
 * A checked exception with only a message, thrown by getCanonicalRepresentation for an undeclared
 * datatype.
 */
package com.clarkparsia.pellet.datatypes.exceptions;

/**
 * Thrown for a literal of a datatype the datatype reasoner does not know.
 */
public class UnrecognizedDatatypeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnrecognizedDatatypeException(final String theMessage) {
		super(theMessage);
	}
}
