package com.selrobex.drasator;

/**
 * When a plan cached for a structurally equivalent query is reused (the {@code query.plan.reuse} option).
 */
public enum QueryPlanReuse {

	/**
	 * Cached plans are always reused.
	 */
	ALWAYS,

	/**
	 * Cached plans are never reused: every query is optimized.
	 */
	NEVER,

	/**
	 * Cached plans are reused only if the cardinalities the plan was optimized for are close enough to those of the
	 * new query.
	 */
	CARDINALITY
}
