/*
 * Compares two solutions by the long each holds at one variable index, or reports every pair as
 * equal when that index is negative.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Comparator;

/**
 * Orders solutions by the id of the value of one variable (their sort key); without sort key (-1) all solutions are
 * equal.
 */
public final class SolutionComparator implements Comparator<Solution> {

	private final int mAttribute;

	/**
	 * @param theAttribute the variable the solutions are ordered by, or -1
	 */
	public SolutionComparator(final int theAttribute) {
		mAttribute = theAttribute;
	}

	/**
	 * @return the variable the solutions are ordered by, or -1
	 */
	public int getComparisonAttribute() {
		return mAttribute;
	}

	@Override
	public int compare(final Solution theFirst, final Solution theSecond) {
		// Any negative index disables ordering, not just -1, and testing it first keeps get from
		// ever being called with a negative index.
		if (mAttribute < 0) {
			return 0;
		}

		return Long.compare(theFirst.get(mAttribute), theSecond.get(mAttribute));
	}

	@Override
	public String toString() {
		return "SolutionComparator(" + mAttribute + ")";
	}
}
