/*
 * The base of the database events: it holds the database name as the source, fixed at
 * construction, and prints as the concrete class's simple name around that source, e.g.
 * DatabaseOnlineEvent(db).
 */
package com.selrobex.drasator.db.event;

/**
 * An event of a database, posted on the event bus of the database.
 * <p>
 * The {@link #getSource() source} of the event is the name of the database.
 * </p>
 */
public abstract class DatabaseEvent {

	private final String mSource;

	protected DatabaseEvent(final String theSource) {
		mSource = theSource;
	}

	/**
	 * @return the name of the database the event is about
	 */
	public String getSource() {
		return mSource;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + mSource + ")";
	}
}
