/*
 * Signals that a resource name failed the naming check. As a DrasatorSecurityException it is
 * caught with the other security errors, and its constructors forward message and cause unchanged.
 */
package com.selrobex.drasator.security;

/**
 * The name of a security resource does not match the allowed pattern.
 */
public class ResourceInvalidNameException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public ResourceInvalidNameException(final String theMessage) {
		super(theMessage);
	}

	public ResourceInvalidNameException(final Throwable theCause) {
		super(theCause);
	}

	public ResourceInvalidNameException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
