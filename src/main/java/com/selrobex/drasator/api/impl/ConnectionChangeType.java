/*
 * Lists the change kinds a connection collects and decides which of them may be merged.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.ChangeType;

/**
 * The kinds of change a connection sends to the database. Add and Remove carry statements (a statement source or a
 * collection), RemoveContext the graph to clear (null for the default graph), RemoveAll nothing, and
 * RemoveWithPattern a statement whose null positions match anything.
 */
public enum ConnectionChangeType implements ChangeType {
	Add,
	Remove,
	RemoveContext,
	RemoveAll,
	RemoveWithPattern;

	public boolean isAdd() {
		return this == Add;
	}

	/**
	 * Every kind other than Add counts as a removal, including RemoveAll and RemoveContext.
	 */
	public boolean isRemove() {
		return !isAdd();
	}

	/**
	 * Whether statements of the second kind may join a pending run of the first kind: only plain additions with
	 * additions and plain removals with removals.
	 */
	public static boolean canMerge(final ConnectionChangeType theFirst, final ConnectionChangeType theSecond) {
		// For example Remove then Remove merges, but RemoveContext then RemoveContext, or Add then
		// Remove, do not.
		return theFirst == theSecond && (theFirst == Add || theFirst == Remove);
	}
}
