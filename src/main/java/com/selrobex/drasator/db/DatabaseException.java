/*
 * Signals a failed database operation. The constructors pass a message, a cause, or both to
 * DrasatorException.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;

/**
 * An error performing an operation on a database.
 */
public class DatabaseException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DatabaseException(final String theMessage) {
		super(theMessage);
	}

	public DatabaseException(final Throwable theCause) {
		super(theCause);
	}

	public DatabaseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
