/*
 * An event that carries only the database name, as its source.
 */
package com.selrobex.drasator.db.event;

/**
 * Indicates that a database came online.
 */
public final class DatabaseOnlineEvent extends DatabaseEvent {

	public DatabaseOnlineEvent(final String theName) {
		super(theName);
	}
}
