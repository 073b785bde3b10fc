/*
 * Turns a subclass's long key into a hash table slot by mixing its bits and masking with the table
 * length.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.BitMixer;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Base of the indexers: the slot of a solution is the mixed hash of its key.
 */
abstract class BaseIndexer implements SolutionIndexer {

	/**
	 * @param theSolution a solution
	 * @return the key of the solution, from the values of its key variables
	 */
	protected abstract long getKey(Solution theSolution);

	@Override
	public int getIndex(final Solution theSolution, final int theTableLength) {
		// The mask keeps the slot in range only because the length is a power of two; length 16
		// keeps the low four bits of the mixed key.
		return BitMixer.mix(getKey(theSolution)) & (theTableLength - 1);
	}
}
