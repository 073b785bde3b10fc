/*
 * Reports a database name with no database behind it; create gives the standard wording.
 */
package com.selrobex.drasator.server;

import com.selrobex.drasator.DrasatorException;

/**
 * The database does not exist.
 */
public class UnknownDatabaseException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public UnknownDatabaseException(final String theMessage) {
		super(theMessage);
	}

	public UnknownDatabaseException(final Throwable theCause) {
		super(theCause);
	}

	public UnknownDatabaseException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public static UnknownDatabaseException create(final String theName) {
		// For sales, the message reads: Database 'sales' does not exist.
		return new UnknownDatabaseException(String.format("Database '%s' does not exist.", theName));
	}
}
