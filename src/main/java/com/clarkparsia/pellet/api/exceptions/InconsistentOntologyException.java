/*
 * Unchecked. The no-argument form uses a fixed message, and the other takes the caller's message.
 */
package com.clarkparsia.pellet.api.exceptions;

/**
 * Thrown when a reasoning task needs a consistent knowledge base and the knowledge base is inconsistent.
 */
public class InconsistentOntologyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InconsistentOntologyException() {
		super("The ontology is inconsistent");
	}

	public InconsistentOntologyException(final String theMessage) {
		super(theMessage);
	}
}
