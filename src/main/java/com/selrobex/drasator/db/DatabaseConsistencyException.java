/*
 * Signals a failure that may have left the database inconsistent. The three constructors pass a
 * message, a cause, or both to DrasatorException, so callers can tell this case from an ordinary
 * DatabaseException.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;

/**
 * A failure after which the database can no longer be trusted to be consistent, e.g. during commit or rollback; it needs recovery.
 */
public class DatabaseConsistencyException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DatabaseConsistencyException(final String theMessage) {
		super(theMessage);
	}

	public DatabaseConsistencyException(final Throwable theCause) {
		super(theCause);
	}

	public DatabaseConsistencyException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
