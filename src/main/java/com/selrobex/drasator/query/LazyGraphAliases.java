package com.selrobex.drasator.query;

/**
 * Graph aliases that are loaded from the data when first used, and can be reloaded.
 */
public interface LazyGraphAliases extends GraphAliases {

	/**
	 * Marks the aliases as stale, so that they are loaded again when next used.
	 */
	void invalidate();

	/**
	 * Loads the aliases, if not done yet.
	 */
	void initialize();

	/**
	 * Goes back to the aliases as last loaded, dropping the changes made since.
	 */
	void reset();
}
