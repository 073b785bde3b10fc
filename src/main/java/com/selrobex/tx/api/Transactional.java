package com.selrobex.tx.api;

/**
 * A resource that can take part in a {@link Transaction}.
 */
public interface Transactional {

	/**
	 * Join the transaction: the resource's changes are made in a resource transaction of the given transaction.
	 *
	 * @param theTransaction the transaction to join
	 * @throws ResourceTransactionException if the resource cannot join
	 * @throws IllegalTransactionStateException if the transaction is not active
	 * @throws FatalException if the join fails fatally
	 * @throws HeuristicRollbackException if the transaction was rolled back because of the failed join
	 */
	void join(Transaction theTransaction) throws ResourceTransactionException, IllegalTransactionStateException, FatalException, HeuristicRollbackException;
}
