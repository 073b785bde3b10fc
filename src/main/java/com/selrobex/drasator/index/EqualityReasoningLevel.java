package com.selrobex.drasator.index;

/**
 * How much equality (owl:sameAs) reasoning a database does.
 */
public enum EqualityReasoningLevel {
	/**
	 * No equality reasoning
	 */
	OFF,
	/**
	 * Equalities asserted in the data
	 */
	ON,
	/**
	 * Equalities asserted and inferred
	 */
	FULL
}
