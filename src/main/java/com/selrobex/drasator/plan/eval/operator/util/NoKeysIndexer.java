/*
 * With no key variables, every solution goes to slot 0 and any two solutions agree, so a table
 * that uses this indexer holds all its solutions in one chain.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Puts all the solutions in one slot: there is no key, all solutions agree.
 */
final class NoKeysIndexer implements SolutionIndexer {

	private static final int[] NO_KEYS = new int[0];

	@Override
	public int getIndex(final Solution theSolution, final int theTableLength) {
		return 0;
	}

	@Override
	public boolean compatible(final Solution theFirst, final Solution theSecond) {
		return true;
	}

	@Override
	public int[] getIndexAttributes() {
		// Every caller gets this one shared empty array; having no elements, it cannot be changed.
		return NO_KEYS;
	}
}
