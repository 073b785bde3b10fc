/*
 * Checked exception marking an in-doubt transaction that needs recovery; it carries only a message
 * and an optional cause.
 */
package com.selrobex.tx.api;

/**
 * Thrown when a transaction failed in a way that leaves it in-doubt: it could not be completed nor rolled back, and recovery is required.
 */
public class FatalException extends Exception {

	private static final long serialVersionUID = 1L;

	public FatalException(final String theMessage) {
		super(theMessage);
	}

	public FatalException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
