/*
 * Signals a failed or lost server connection as a DrasatorException; the constructors forward
 * message, cause or both unchanged and add no fields.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The connection to the server could not be made or was lost.
 */
public class DrasatorConnectionException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DrasatorConnectionException(final String theMessage) {
		super(theMessage);
	}

	public DrasatorConnectionException(final Throwable theCause) {
		super(theCause);
	}

	public DrasatorConnectionException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
