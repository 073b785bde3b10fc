package com.selrobex.drasator.reasoning;

/**
 * How the patterns of a query are rewritten for reasoning.
 */
public enum RewritingStrategy {
	/**
	 * The patterns of a scope are rewritten together, as one query
	 */
	PER_SCOPE,

	/**
	 * Each pattern is rewritten on its own
	 */
	PER_PATTERN
}
