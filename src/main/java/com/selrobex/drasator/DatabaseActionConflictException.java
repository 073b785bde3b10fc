/*
 * Builds conflict errors for creating, restoring and dropping a database through factory methods
 * that share one message format. Each keeps the failure underneath as the cause.
 */
package com.selrobex.drasator;

/**
 * An action on a database (create, restore, drop) conflicted with another action running on the same database at
 * the same time.
 */
public class DatabaseActionConflictException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public DatabaseActionConflictException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}

	public static DatabaseActionConflictException creationConflict(final String theName, final Throwable theCause) {
		return conflict("create", theName, theCause);
	}

	public static DatabaseActionConflictException restoreConflict(final String theName, final Throwable theCause) {
		return conflict("restore", theName, theCause);
	}

	public static DatabaseActionConflictException dropConflict(final String theName, final Throwable theCause) {
		return conflict("drop", theName, theCause);
	}

	/**
	 * The action is put in as a bare verb, so each factory passes just that word.
	 */
	private static DatabaseActionConflictException conflict(final String theAction, final String theName, final Throwable theCause) {
		// creationConflict("db", e) gives: Could not create database 'db', it conflicts with
		// another action on the same database.
		return new DatabaseActionConflictException(String.format("Could not %s database '%s', it conflicts with another action on the same database", theAction, theName),
		                                           theCause);
	}
}
