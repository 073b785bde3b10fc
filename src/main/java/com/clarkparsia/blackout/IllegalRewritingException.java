/*
 * Unchecked exception carrying a message and, optionally, a cause, for failures in any rewriting
 * stage.
 */
package com.clarkparsia.blackout;

/**
 * Thrown when a query cannot be rewritten against the clauses of an ontology.
 */
public class IllegalRewritingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IllegalRewritingException(final String theMessage) {
		super(theMessage);
	}

	public IllegalRewritingException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
