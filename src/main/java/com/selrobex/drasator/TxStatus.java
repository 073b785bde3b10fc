package com.selrobex.drasator;

/**
 * The state of an open transaction.
 */
public enum TxStatus {
	/**
	 * Open, with no operation running
	 */
	IDLE,

	/**
	 * An operation of the transaction is running
	 */
	RUNNING
}
