/*
 * Keys solutions on the value of one variable: that value is the key before mixing, and two
 * solutions agree when they hold the same value for it.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Indexes solutions by the value of one variable.
 */
final class SingleKeyIndexer extends BaseIndexer {

	private final int mKey;

	SingleKeyIndexer(final int theKey) {
		mKey = theKey;
	}

	@Override
	protected long getKey(final Solution theSolution) {
		return theSolution.get(mKey);
	}

	@Override
	public boolean compatible(final Solution theFirst, final Solution theSecond) {
		return theFirst.get(mKey) == theSecond.get(mKey);
	}

	@Override
	public int[] getIndexAttributes() {
		// A new array is built on each call, so callers may change it.
		return new int[] { mKey };
	}
}
