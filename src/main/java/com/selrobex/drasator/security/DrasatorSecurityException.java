/*
 * Roots the security error hierarchy under DrasatorException. The security exception classes shown
 * here all extend it, so one catch of this type covers them, and its constructors forward the
 * message and cause unchanged.
 */
package com.selrobex.drasator.security;

import com.selrobex.drasator.DrasatorException;

/**
 * Base class of the errors raised by the security system. Every more specific security error extends it, so the
 * error parser can fall back to it for any security failure.
 */
public class DrasatorSecurityException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DrasatorSecurityException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorSecurityException(final Throwable theCause) {
		super(theCause);
	}

	public DrasatorSecurityException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
