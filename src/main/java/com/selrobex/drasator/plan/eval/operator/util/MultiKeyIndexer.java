/*
 * Builds one hash key from several variables of a solution, and compares solutions on all of them,
 * to place solutions in the slots of a hash table.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;

/**
 * Indexes solutions by the values of several variables.
 */
final class MultiKeyIndexer extends BaseIndexer {

	private final int[] mKeys;

	MultiKeyIndexer(final int[] theKeys) {
		// The array is copied so that later changes to the caller's array cannot change the key.
		mKeys = Arrays.copyOf(theKeys, theKeys.length);
	}

	@Override
	protected long getKey(final Solution theSolution) {
		long aKey = 1L;
		for (int aVar : mKeys) {
			// The key depends on order: values (1, 2) give 31*(31*1+1)+2 = 994, and values (2, 1)
			// give 1024. Different values can give equal keys, so compatible checks each variable.
			aKey = 31L * aKey + theSolution.get(aVar);
		}
		return aKey;
	}

	@Override
	public boolean compatible(final Solution theFirst, final Solution theSecond) {
		for (int aVar : mKeys) {
			if (theFirst.get(aVar) != theSecond.get(aVar)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int[] getIndexAttributes() {
		return Arrays.copyOf(mKeys, mKeys.length);
	}
}
