package com.clarkparsia.pellet.tableau.abox;

/**
 * Counters of the reasoning an ABox did.
 */
public class ABoxStats {

	/**
	 * The number of consistency checks with extra assertions (satisfiability tests).
	 */
	public long satisfiabilityCount;

	/**
	 * The number of consistency checks of the ABox alone.
	 */
	public long consistencyCount;
}
