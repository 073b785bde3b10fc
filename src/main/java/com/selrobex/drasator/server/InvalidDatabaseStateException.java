/*
 * Reports an operation refused because of the database's current state; it is a DrasatorException
 * subtype whose constructors forward message and cause unchanged.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The database is not in a state that allows the operation, e.g. it is offline.
 */
public class InvalidDatabaseStateException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public InvalidDatabaseStateException(final String theMessage) {
		super(theMessage);
	}

	public InvalidDatabaseStateException(final Throwable theCause) {
		super(theCause);
	}

	public InvalidDatabaseStateException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
