/*
 * Unchecked exception for query execution failures; its message, cause and message-with-cause
 * constructors go straight to RuntimeException.
 */
package com.selrobex.drasator.plan.eval;

/**
 * An error while executing a query (planning, translating or evaluating it).
 */
public class ExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecutionException(final String theMessage) {
		super(theMessage);
	}

	public ExecutionException(final Throwable theCause) {
		super(theCause);
	}

	public ExecutionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
