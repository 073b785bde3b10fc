/*
 * A subclass of IllegalArgumentException, so code catching bad arguments also catches this.
 */
package com.clarkparsia.pellet.api.exceptions;

/**
 * Thrown when an axiom with variables is added where only axioms without variables are allowed.
 */
public class VariableNotAllowedException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public VariableNotAllowedException(final String theMessage) {
		super(theMessage);
	}
}
