package com.selrobex.drasator.index;

/**
 * An index (or index data) keeping values computed from the index in a cache, which must be told when the index
 * changed.
 */
public interface ManagesCache {

	/**
	 * Mark the cached values out of date
	 */
	void dirtyCache();
}
