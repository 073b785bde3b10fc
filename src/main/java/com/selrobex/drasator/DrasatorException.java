/*
 * Unchecked base exception that the conflict error extends, so callers need not declare it, and
 * catching it also catches its subclasses.
 */
package com.selrobex.drasator;

/**
 * The base of the errors raised by Drasator.
 */
public class DrasatorException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DrasatorException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorException(final Throwable theCause) {
		// With only a cause, the message is the cause's toString.
		super(theCause);
	}

	public DrasatorException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
