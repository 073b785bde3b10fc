/*
 * An immutable event that carries the database name and two counts exactly as the constructor
 * receives them: open connections outside a transaction, and open transactions.
 */
package com.selrobex.drasator.db.event;

/**
 * Indicates that the number of connections or transactions open on a database changed.
 */
public final class DatabaseConnectionEvent extends DatabaseEvent {

	private final int mConnectionCount;

	private final int mTransactionCount;

	public DatabaseConnectionEvent(final String theName, final int theConnectionCount, final int theTransactionCount) {
		// The database name becomes the event's source.
		super(theName);
		mConnectionCount = theConnectionCount;
		mTransactionCount = theTransactionCount;
	}

	/**
	 * @return the number of open connections not in a transaction
	 */
	public int getConnectionCount() {
		return mConnectionCount;
	}

	/**
	 * @return the number of open transactions
	 */
	public int getTransactionCount() {
		return mTransactionCount;
	}
}
