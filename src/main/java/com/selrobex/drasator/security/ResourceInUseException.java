/*
 * Signals that removal was refused because the resource is still referenced. As a
 * DrasatorSecurityException it is caught with the other security errors, and its constructors
 * forward message and cause.
 */
package com.selrobex.drasator.security;

/**
 * A security resource cannot be removed because others still refer to it (e.g. a role assigned to users).
 */
public class ResourceInUseException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public ResourceInUseException(final String theMessage) {
		super(theMessage);
	}

	public ResourceInUseException(final Throwable theCause) {
		super(theCause);
	}

	public ResourceInUseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
