/*
 * Holds a transaction's id, database, user, start time and status in final fields that the
 * constructor sets once and the getters return.
 */
package com.selrobex.drasator;

import java.util.UUID;

public class ImmutableTxInfo implements TxInfo {

	private final UUID id;
	private final String db;
	private final String user;
	private final long startTime;
	private final TxStatus status;

	public ImmutableTxInfo(UUID theID, String theDB, String theUser, long theStartTime, TxStatus theStatus) {
		id = theID;
		db = theDB;
		user = theUser;
		startTime = theStartTime;
		status = theStatus;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof TxInfo)) {
			return false;
		}
		final TxInfo that = (TxInfo) obj;

		// Compares against any TxInfo implementation, using id, database, user and start time but
		// not status. Objects that are equal share an id, so hashing on the id alone stays
		// consistent with equals.
		return id.equals(that.getID()) &&
		       db.equals(that.getDB()) &&
		       user.equals(that.getUser()) &&
		       startTime == that.getStartTime();


	}

	public UUID getID() {
		return id;
	}

	public String getDB() {
		return db;
	}

	public String getUser() {
		return user;
	}

	public long getStartTime() {
		return startTime;
	}

	public TxStatus getStatus() {
		return status;
	}
}
