package com.selrobex.drasator.plan.cache;

/**
 * What became of a query plan with regard to the plan cache.
 */
public enum ReuseDecision {
	/**
	 * No plan was cached for the query: the optimized plan is new (and is cached).
	 */
	New,

	/**
	 * The cached plan was reused.
	 */
	Reused,

	/**
	 * The cached plan was not reused, and is replaced by the new optimized plan.
	 */
	ReplaceNotReused,

	/**
	 * The cached plan was not reused, and is kept in the cache.
	 */
	KeepNotReused
}
