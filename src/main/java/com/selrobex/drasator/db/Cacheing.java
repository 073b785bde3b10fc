package com.selrobex.drasator.db;

/**
 * Something keeping caches that can be emptied on request.
 */
public interface Cacheing {

	/**
	 * Empty the cache with the given id; ids that are not known are ignored
	 */
	void flushCache(int theCacheID);
}
