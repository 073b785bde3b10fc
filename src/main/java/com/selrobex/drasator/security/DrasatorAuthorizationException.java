/*
 * Signals that a permission was denied, as a DrasatorSecurityException. Each constructor hands its
 * message and cause to the parent unchanged. Unlike the authentication error, it has no default
 * message.
 */
package com.selrobex.drasator.security;

/**
 * The authenticated user lacks the permission needed for an operation.
 */
public class DrasatorAuthorizationException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public DrasatorAuthorizationException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorAuthorizationException(final Throwable theCause) {
		super(theCause);
	}

	public DrasatorAuthorizationException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
