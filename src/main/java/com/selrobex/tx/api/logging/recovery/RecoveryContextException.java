/*
 * A checked exception carrying a message and, in its second form, the underlying failure as its
 * cause; code calling a method that throws it must catch or declare it.
 */
package com.selrobex.tx.api.logging.recovery;

/**
 * Thrown by a {@link RecoveryContext} when it cannot act on a resource.
 */
public class RecoveryContextException extends Exception {

	private static final long serialVersionUID = 1L;

	public RecoveryContextException(final String theMessage) {
		super(theMessage);
	}

	public RecoveryContextException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
