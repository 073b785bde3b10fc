/*
 * Checked exception with a message only, raised when log records do not fit together into
 * transactions.
 */
package com.selrobex.tx.api.logging;

/**
 * Thrown when the records of a log do not make up consistent transactions, e.g. a record names a transaction that
 * was never started.
 */
public class InconsistentLogException extends Exception {

	private static final long serialVersionUID = 1L;

	public InconsistentLogException(final String theMessage) {
		super(theMessage);
	}
}
