/*
 * Lifecycle states of a transaction. isResolved separates final outcomes from states still in
 * progress or in doubt.
 */
package com.selrobex.tx.api;

/**
 * The states of a {@link Transaction}. A transaction starts {@link #Inactive}, becomes {@link #Active} on begin, and
 * then goes through the prepare and commit or rollback states.
 */
public enum TxState {
	/**
	 * Created, not begun
	 */
	Inactive,
	/**
	 * Begun, accepting changes
	 */
	Active,
	Preparing,
	Prepared,
	Committing,
	Committed,
	RollingBack,
	Rolledback,
	/**
	 * The outcome is not known, the transaction needs recovery
	 */
	Unknown,
	/**
	 * Closed without ever being begun
	 */
	Closed;

	/**
	 * Return whether the transaction has a known final outcome.
	 *
	 * @return {@code true} if committed, rolled back or closed
	 */
	public boolean isResolved() {
		// Unknown is not resolved: an in-doubt transaction, like every state still in progress,
		// still needs handling.
		return this == Committed || this == Rolledback || this == Closed;
	}
}
