/*
 * Checked exception raised by one resource's prepare, commit or rollback; it carries a message and
 * an optional cause.
 */
package com.selrobex.tx.api;

/**
 * Thrown by a resource transaction when it cannot prepare, commit or roll back its changes.
 */
public class ResourceTransactionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceTransactionException(final String theMessage) {
		super(theMessage);
	}

	public ResourceTransactionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
