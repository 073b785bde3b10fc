/*
 * Creates fresh transaction statuses, either for an id the caller chooses or, through the default
 * method, for a random UUID.
 */
package com.selrobex.tx.api;

import java.util.UUID;

/**
 * Creates the {@link TransactionStatus} of new transactions.
 */
public interface TransactionStatusFactory {

	/**
	 * Create the status of a new transaction with the given id.
	 *
	 * @param theId the external id of the transaction
	 * @return the new status, {@link TxState#Inactive}
	 */
	TransactionStatus create(UUID theId);

	/**
	 * Create the status of a new transaction with a random id.
	 *
	 * @return the new status, {@link TxState#Inactive}
	 */
	default TransactionStatus create() {
		return create(UUID.randomUUID());
	}
}
