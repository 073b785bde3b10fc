/*
 * Checked exception for failures in the security storage layer. Its three constructors hand a
 * message, a cause, or both straight to Exception, so the cause chain survives when the exception
 * is wrapped.
 */
package com.selrobex.drasator.security;

/**
 * A failure of the underlying security storage (index, directory, ...). The public security manager turns it into a
 * {@link DrasatorSecurityException}.
 */
public class SecurityManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SecurityManagerException(final String theMessage) {
		super(theMessage);
	}

	public SecurityManagerException(final Throwable theCause) {
		super(theCause);
	}

	public SecurityManagerException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
