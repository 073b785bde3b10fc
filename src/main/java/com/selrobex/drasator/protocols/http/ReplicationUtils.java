/*
 * Holds, per thread, the id of the admin transaction in progress. The id starts empty for every
 * thread, and the class can't be instantiated.
 */
package com.selrobex.drasator.protocols.http;

import java.util.Optional;

/**
 * State of the replication of admin operations: the id of the admin transaction that the current thread runs in,
 * which the clients forward in the <code>SD-Admin-TxId</code> header so that a node applying the operation takes
 * part in it.
 */
public final class ReplicationUtils {

	/**
	 * The admin transaction of the current thread, if any.
	 */
	public static final ThreadLocal<Optional<String>> OPTIONAL_ADMIN_TX_ID = ThreadLocal.withInitial(Optional::empty);

	private ReplicationUtils() {
		// Throwing also stops reflective instantiation from succeeding.
		throw new AssertionError();
	}
}
