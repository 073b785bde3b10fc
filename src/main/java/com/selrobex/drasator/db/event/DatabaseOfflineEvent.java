/*
 * An immutable offline event with two flags fixed at construction: whether the database went hard
 * offline after a failure, and whether the request came from outside the database itself.
 */
package com.selrobex.drasator.db.event;

/**
 * Indicates that a database went offline. A hard offline follows a failure after which the database must be
 * recovered (brought online again).
 */
public final class DatabaseOfflineEvent extends DatabaseEvent {

	private final boolean mHardOffline;

	private final boolean mExternal;

	public DatabaseOfflineEvent(final String theName, final boolean theHardOffline, final boolean theExternal) {
		super(theName);
		mHardOffline = theHardOffline;
		mExternal = theExternal;
	}

	public boolean isHardOffline() {
		return mHardOffline;
	}

	/**
	 * @return whether the offline was requested from outside the database (not caused by the database itself)
	 */
	public boolean isExternal() {
		return mExternal;
	}
}
