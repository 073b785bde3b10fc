/*
 * Signals failed authentication within the DrasatorSecurityException hierarchy. Each constructor
 * passes its message and cause through to the parent.
 */
package com.selrobex.drasator.security;

/**
 * The user could not be authenticated: unknown user, wrong credentials, expired token and the like.
 */
public class DrasatorAuthenticationException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	/**
	 * An error saying only that authentication failed
	 */
	public DrasatorAuthenticationException() {
		// This constructor gives a fixed, generic message that names neither the user nor the
		// credential.
		super("Authentication failed");
	}

	public DrasatorAuthenticationException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorAuthenticationException(final Throwable theCause) {
		super(theCause);
	}

	public DrasatorAuthenticationException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
