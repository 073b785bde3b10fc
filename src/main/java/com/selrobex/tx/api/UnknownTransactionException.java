/*
 * Checked exception for a transaction id the manager does not know; it carries a message and an
 * optional cause.
 */
package com.selrobex.tx.api;

/**
 * Thrown when a transaction id is not known to the transaction manager.
 */
public class UnknownTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnknownTransactionException(final String theMessage) {
		super(theMessage);
	}

	public UnknownTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
