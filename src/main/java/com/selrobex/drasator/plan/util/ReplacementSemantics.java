package com.selrobex.drasator.plan.util;

/**
 * How a {@link PlanNodeVarReplacer} replaces the variables of a plan by terms.
 */
public enum ReplacementSemantics {
	/**
	 * Every occurrence of the variable is replaced by the term.
	 */
	Substitution,

	/**
	 * As a join with the binding of the variable: only the occurrences where the variable is sure to be bound are
	 * replaced.
	 */
	Join,

	/**
	 * As a filter on the value of the variable.
	 */
	Filter
}
