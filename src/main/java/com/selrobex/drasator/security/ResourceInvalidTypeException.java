/*
 * Signals that an operation was given a resource type it does not support. It is a
 * DrasatorSecurityException whose constructors forward message and cause unchanged.
 */
package com.selrobex.drasator.security;

/**
 * The type of a security resource is not supported by the operation.
 */
public class ResourceInvalidTypeException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public ResourceInvalidTypeException(final String theMessage) {
		super(theMessage);
	}

	public ResourceInvalidTypeException(final Throwable theCause) {
		super(theCause);
	}

	public ResourceInvalidTypeException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
