/*
 * Names the replicated transaction steps; each constant keys its own timeout.
 */
package com.selrobex.drasator.pack.replication.impl;

/**
 * The steps of a transaction replicated to the members of a cluster; each has its own timeout.
 */
public enum TxAction {
	BEGIN,
	PREPARE,
	COMMIT,
	REPLICATE,
	ROLLBACK
}
