/*
 * Positions a constant can take in a plan node, as given to TermPositionPredicate.
 */
package com.selrobex.drasator.plan.cache;

/**
 * Where a constant stands in a plan node.
 */
public enum TermPosition {
	SUBJECT,
	PREDICATE,
	OBJECT,
	GRAPH,

	/**
	 * In an equality (or a comparison) of a filter.
	 */
	EQUALITY,

	/**
	 * Anywhere else.
	 */
	OTHER
}
