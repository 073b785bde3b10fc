/*
 * Reports a name rejected for a database; the constructors pass message and cause to
 * DrasatorException without checking or storing anything else.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The name is not allowed for a database.
 */
public class InvalidDatabaseNameException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public InvalidDatabaseNameException(final String theMessage) {
		super(theMessage);
	}

	public InvalidDatabaseNameException(final Throwable theCause) {
		super(theCause);
	}

	public InvalidDatabaseNameException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
