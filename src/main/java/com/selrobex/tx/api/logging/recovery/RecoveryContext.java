package com.selrobex.tx.api.logging.recovery;

import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionData;

import java.util.Optional;

/**
 * <p>The resources that {@link Recovery} can act on, by their resource ids as written in the log: it joins them to a
 * recovery transaction and redoes or undoes the logged changes on them.</p>
 */
public interface RecoveryContext {

	/**
	 * @param theId the resource id
	 * @return whether the resource is known to this context
	 */
	boolean hasResource(byte[] theId);

	/**
	 * Join the resource to the transaction
	 *
	 * @param theId the resource id
	 * @param theTransaction the recovery transaction
	 * @throws RecoveryContextException if the resource is unknown or cannot join
	 * @throws IllegalTransactionStateException if the transaction is not active
	 * @throws FatalException if joining fails fatally
	 * @throws HeuristicRollbackException if the transaction was rolled back because of the failed join
	 */
	void join(byte[] theId, Transaction theTransaction) throws RecoveryContextException, IllegalTransactionStateException, FatalException, HeuristicRollbackException;

	/**
	 * @param theId the resource id
	 * @return the policy for the resource if it has one of its own
	 */
	Optional<RollbackFailurePolicy> getRollbackPolicyForResource(byte[] theId);

	/**
	 * Apply the changes, in order, to the joined resource
	 *
	 * @param theId the resource id
	 * @param theChanges the logged changes
	 * @throws RecoveryContextException if the changes cannot be applied
	 */
	void redo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException;

	/**
	 * Revert the changes, newest first, on the joined resource
	 *
	 * @param theId the resource id
	 * @param theChanges the logged changes
	 * @throws RecoveryContextException if the changes cannot be reverted
	 */
	void undo(byte[] theId, Iterable<TransactionData> theChanges) throws RecoveryContextException;
}
