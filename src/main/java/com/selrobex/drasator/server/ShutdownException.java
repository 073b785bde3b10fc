/*
 * Lets operations refused during shutdown fail as a DrasatorException; the constructors forward
 * message and cause and add nothing.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The server is shutting down.
 */
public class ShutdownException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public ShutdownException(final String theMessage) {
		super(theMessage);
	}

	public ShutdownException(final Throwable theCause) {
		super(theCause);
	}

	public ShutdownException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
