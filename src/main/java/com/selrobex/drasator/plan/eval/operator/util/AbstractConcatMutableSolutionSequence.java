/*
 * Keeps a bag of solutions in a map, supplied by the subclass, from each solution to its count.
 * add and remove adjust the counts, and iteration returns one copy per distinct solution carrying
 * its count as multiplicity.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Map;

/**
 * A mutable sequence of solutions with duplicates: equal solutions are kept once, with their number of occurrences
 * given as the multiplicity of the solution when iterated.
 */
abstract class AbstractConcatMutableSolutionSequence implements MutableSolutionSequence {

	/**
	 * The number of occurrences of each solution.
	 */
	private final Map<Solution, Long> mSolutions;

	protected AbstractConcatMutableSolutionSequence(final Map<Solution, Long> theSolutions) {
		mSolutions = theSolutions;
	}

	@Override
	public boolean add(final Solution theSolution) {
		// A multiplicity below 1 counts as one occurrence, so every stored count is at least 1;
		// adding a solution of multiplicity 3 twice stores 6.
		mSolutions.merge(theSolution, Math.max(1L, theSolution.getMultiplicity()), Long::sum);
		return true;
	}

	@Override
	public boolean remove(final Solution theSolution) {
		final Long aCount = mSolutions.get(theSolution);
		if (aCount == null) {
			return false;
		}

		// Removes one occurrence whatever the argument's multiplicity, and drops the entry when
		// its count is 1, so no zero counts remain.
		if (aCount <= 1L) {
			mSolutions.remove(theSolution);
		}
		else {
			mSolutions.put(theSolution, aCount - 1L);
		}
		return true;
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		return CloseableIterator.toCloseable(mSolutions.entrySet()
		                                               .stream()
		                                               .map(theEntry -> {
			                                               // The key is copied before its multiplicity is set,
			                                               // so the map's key stays untouched.
			                                               final Solution aSolution = theEntry.getKey().copy();
			                                               aSolution.setMultiplicity(theEntry.getValue());
			                                               return aSolution;
		                                               })
		                                               .iterator());
	}

	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	@Override
	public long size() {
		// Counts occurrences, not entries: {A:3, B:1} gives 4, while iteration yields two
		// solutions.
		return mSolutions.values().stream().mapToLong(Long::longValue).sum();
	}

	@Override
	public void close() {
		mSolutions.clear();
	}
}
