package com.selrobex.drasator.db.index.literals;

/**
 * Whether a literal index can be used for queries.
 */
public enum LiteralIndexState {
	/**
	 * The index holds the literals of the database
	 */
	CLEAN,
	/**
	 * Literals were added since the index was built; it still holds all the literals it held
	 */
	STALE,
	/**
	 * The index must not be used: it is not built, or literals may have been removed
	 */
	DIRTY
}
