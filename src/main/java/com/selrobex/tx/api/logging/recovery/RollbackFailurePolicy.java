package com.selrobex.tx.api.logging.recovery;

/**
 * Whether a resource whose branch of a transaction was not rolled back is left dirty, so that {@link Recovery} has
 * to undo the branch's changes.
 */
public enum RollbackFailurePolicy {
	/**
	 * The branch's changes remain in the resource until they are undone
	 */
	MustRollback,
	/**
	 * The resource discards unfinished changes itself; nothing needs undoing
	 */
	NoRollbackRequired
}
