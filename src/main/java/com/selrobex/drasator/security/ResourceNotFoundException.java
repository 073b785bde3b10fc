/*
 * Signals that a named security resource is absent. Many manager lookups declare it, and as a
 * DrasatorSecurityException it is also caught as one. Its constructors forward message and cause.
 */
package com.selrobex.drasator.security;

/**
 * A security resource (user, role, permission, ...) that an operation names does not exist.
 */
public class ResourceNotFoundException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public ResourceNotFoundException(final String theMessage) {
		super(theMessage);
	}

	public ResourceNotFoundException(final Throwable theCause) {
		super(theCause);
	}

	public ResourceNotFoundException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
