package com.selrobex.tx.api.logging.recovery;

/**
 * The outcome of recovering one transaction.
 */
public enum RecoverySuccess {
	/**
	 * The changes of the transaction are in the resources
	 */
	Committed,
	/**
	 * The changes of the transaction are not in the resources
	 */
	Rolledback
}
