/*
 * Extends solutions into one LeanSolution over a fixed variable set, and writes multiplicity only
 * when the constructor asked for it. The same instance is filled and returned on every call, so a
 * result is valid only until the next extend.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;

import java.util.Set;

/**
 * Special implementation that is more efficient for LeanSolutionFactories.
 */
final class LeanSolutionExtender implements SolutionExtender {

	/**
	 * Reused for every call; callers that keep results must copy them.
	 */
	private final LeanSolution mExtendedSolution;
	private final Solution.VariableCursor mCursor;
	private final boolean mMult;

	LeanSolutionExtender(Set<Integer> vars, boolean theMult) {
		mExtendedSolution = new LeanSolutionFactory(vars, theMult).newSolution();
		mMult = theMult;
		mCursor = new Solution.VariableCursor();
	}

	@Override
	public LeanSolution extend(Solution theSolution) {
		// The shared cursor is passed along, so no cursor is created for each call.
		Solutions.copyTo(mExtendedSolution, theSolution, mCursor);
		if (mMult) {
			mExtendedSolution.setMultiplicity(theSolution.getMultiplicity());
		}
		return mExtendedSolution;
	}
}
