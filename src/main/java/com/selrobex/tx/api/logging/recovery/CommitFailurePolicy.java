package com.selrobex.tx.api.logging.recovery;

/**
 * What {@link Recovery} does with a transaction whose commit was initiated but did not complete.
 */
public enum CommitFailurePolicy {
	/**
	 * Roll the transaction forward: redo the changes on the branches that did not commit
	 */
	RetryCommit,
	/**
	 * Roll the transaction back: undo the changes of the branches that committed
	 */
	RollbackCommit
}
