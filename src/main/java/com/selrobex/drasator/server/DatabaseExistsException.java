/*
 * Raised as a DrasatorException when a database name is taken; the three constructors only pass
 * message and cause to the superclass and add no state.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * A database with the given name exists already.
 */
public class DatabaseExistsException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DatabaseExistsException(final String theMessage) {
		super(theMessage);
	}

	public DatabaseExistsException(final Throwable theCause) {
		super(theCause);
	}

	public DatabaseExistsException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
