package com.selrobex.tx.api;

import java.util.UUID;

/**
 * The identity and current state of a transaction, kept apart from the transaction so that it can be shared or
 * recorded.
 */
public interface TransactionStatus {

	/**
	 * @return the external id of the transaction
	 */
	UUID getId();

	/**
	 * @return the internal id of the transaction
	 */
	long getTxId();

	/**
	 * @return the current state
	 */
	TxState getState();

	/**
	 * Change the state of the transaction
	 *
	 * @param theState the new state
	 */
	void setState(TxState theState);
}
