package com.selrobex.drasator.reasoning;

/**
 * The limits put on reasoning, e.g. by the licence.
 */
public interface ReasoningLimit {

	/**
	 * No limits
	 */
	ReasoningLimit UNLIMITED = () -> Integer.MAX_VALUE;

	/**
	 * The largest number of axioms a reasoning schema may have
	 */
	int getSchemaSizeLimit();
}
