/*
 * Signals that a security resource an operation would create already exists. Like the other
 * DrasatorSecurityException subclasses, its constructors forward message and cause unchanged.
 */
package com.selrobex.drasator.security;

/**
 * A security resource that an operation would create exists already.
 */
public class ResourceExistsException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public ResourceExistsException(final String theMessage) {
		super(theMessage);
	}

	public ResourceExistsException(final Throwable theCause) {
		super(theCause);
	}

	public ResourceExistsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
