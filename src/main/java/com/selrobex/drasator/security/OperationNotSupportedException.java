/*
 * Signals that the active security manager cannot perform the requested operation. As a
 * DrasatorSecurityException it is caught wherever security errors are, and its constructors
 * forward message and cause.
 */
package com.selrobex.drasator.security;

/**
 * The security manager in use does not support the requested operation (e.g. changing users of an external directory).
 */
public class OperationNotSupportedException extends DrasatorSecurityException {

	private static final long serialVersionUID = 1L;

	public OperationNotSupportedException(final String theMessage) {
		super(theMessage);
	}

	public OperationNotSupportedException(final Throwable theCause) {
		super(theCause);
	}

	public OperationNotSupportedException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
