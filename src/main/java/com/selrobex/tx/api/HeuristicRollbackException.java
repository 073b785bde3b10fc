/*
 * Checked exception for a transaction whose resources were all rolled back after a failed prepare
 * or commit; it carries a message and an optional cause.
 */
package com.selrobex.tx.api;

/**
 * Thrown when a transaction could not be prepared or committed and all of its resources were rolled back.
 */
public class HeuristicRollbackException extends Exception {

	private static final long serialVersionUID = 1L;

	public HeuristicRollbackException(final String theMessage) {
		super(theMessage);
	}

	public HeuristicRollbackException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
