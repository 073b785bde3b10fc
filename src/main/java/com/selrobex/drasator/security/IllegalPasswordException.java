/*
 * Signals a rejected password as a DrasatorSecurityException, so callers that catch the base type
 * see it as well. Its constructors forward message and cause.
 */
package com.selrobex.drasator.security;

/**
 * A password does not satisfy the password policy.
 */
public class IllegalPasswordException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public IllegalPasswordException(final String theMessage) {
		super(theMessage);
	}

	public IllegalPasswordException(final Throwable theCause) {
		super(theCause);
	}

	public IllegalPasswordException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
