package com.selrobex.drasator.db.tx;

import com.selrobex.common.base.ChangeType;

/**
 * The kinds of change made to the index of a database in a transaction; connectables name those they need to follow.
 */
public enum IndexChange implements ChangeType {
	/**
	 * Statements added
	 */
	Add,
	/**
	 * Statements removed
	 */
	Remove,
	/**
	 * All statements removed
	 */
	ClearAll,
	/**
	 * The statements of one context removed
	 */
	ClearContext
}
