package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.reasoning.Proof;

/**
 * The result of a consistency check, which may not be known (not computed).
 */
public interface ConsistencyResult {

	/**
	 * Whether the consistency was computed
	 */
	boolean isKnown();

	/**
	 * @throws IllegalStateException if the result is not known
	 */
	boolean isConsistent();

	/**
	 * The proof of the inconsistency; null for a consistent result
	 *
	 * @throws IllegalStateException if the result is not known
	 */
	Proof explain();

	/**
	 * The consistency, null when it is not known
	 */
	Boolean asBoolean();
}
