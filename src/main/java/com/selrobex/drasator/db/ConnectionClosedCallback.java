/*
 * Lets the connection's owner react when the database connection passed to it is closed.
 */
package com.selrobex.drasator.db;

/**
 * Called when a connection handed out by a database is closed; given in the {@link ConnectionContext} of the
 * connection.
 */
@FunctionalInterface
public interface ConnectionClosedCallback {

	void connectionClosed(DatabaseConnection theConnection);
}
