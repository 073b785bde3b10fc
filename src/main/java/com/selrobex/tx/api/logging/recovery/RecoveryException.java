/*
 * A checked exception that hands on a RecoveryError: the error's message becomes the exception
 * message, and getError returns the error so handlers can branch on its kind.
 */
package com.selrobex.tx.api.logging.recovery;

/**
 * Thrown when a transaction of the log could not be recovered; carries the {@link RecoveryError} reported for it.
 */
public class RecoveryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final RecoveryError mError;

	public RecoveryException(final RecoveryError theError) {
		// A null error fails here with NullPointerException, before the field is set.
		super(theError.getMessage());
		mError = theError;
	}

	public RecoveryException(final RecoveryError theError, final Throwable theCause) {
		super(theError.getMessage(), theCause);
		mError = theError;
	}

	public RecoveryError getError() {
		return mError;
	}
}
