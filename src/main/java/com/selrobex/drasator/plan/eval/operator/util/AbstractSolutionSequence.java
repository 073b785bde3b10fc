/*
 * Wraps a heap collection of solutions as a solution sequence: iteration, emptiness and size all
 * read the collection given to the constructor, which is kept by reference, not copied, so later
 * changes to it show through, and closing frees nothing.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Collection;

/**
 * A sequence of solutions held in a collection on the heap.
 */
abstract class AbstractSolutionSequence implements SolutionSequence {

	protected final Collection<Solution> mSolutions;

	protected AbstractSolutionSequence(final Collection<Solution> theSolutions) {
		mSolutions = theSolutions;
	}

	@Override
	public CloseableIterator<Solution> iterator() {
		// The collection's plain iterator is adapted to the closeable iterator type that the
		// sequence interface returns.
		return CloseableIterator.toCloseable(mSolutions.iterator());
	}

	@Override
	public boolean isEmpty() {
		return mSolutions.isEmpty();
	}

	@Override
	public long size() {
		return mSolutions.size();
	}

	@Override
	public void close() {
		// the solutions are left to the garbage collector
	}

	@Override
	public String toString() {
		return mSolutions.toString();
	}
}
