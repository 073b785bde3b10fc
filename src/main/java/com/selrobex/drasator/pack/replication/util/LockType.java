package com.selrobex.drasator.pack.replication.util;

/**
 * The cluster-wide locks; each has its own wait limit.
 */
public enum LockType {
	/**
	 * Taken by a member joining the cluster
	 */
	JOIN,

	/**
	 * Taken to write to a database
	 */
	WRITE,

	/**
	 * Taken for administrative changes
	 */
	ADMIN
}
