/*
 * Reports who opened a transaction, on which database, when, and whether it is busy.
 */
package com.selrobex.drasator;

import java.util.UUID;

/**
 * Information about a transaction open on a database.
 */
public interface TxInfo {

	UUID getID();

	/**
	 * @return the name of the database of the transaction
	 */
	String getDB();

	/**
	 * @return the user who started the transaction
	 */
	String getUser();

	/**
	 * @return when the transaction started, in milliseconds since the epoch
	 */
	long getStartTime();

	/**
	 * IDLE or RUNNING at the moment of the call.
	 */
	TxStatus getStatus();
}
