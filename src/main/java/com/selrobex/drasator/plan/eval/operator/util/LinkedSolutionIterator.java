/*
 * Walks a singly linked chain of solutions, such as the chain of one hash table slot, by following
 * each solution's next link.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;

/**
 * Iterates over solutions linked one to the next ({@link Solution#getNext()}), from the given head.
 */
final class LinkedSolutionIterator implements CloseableIterator<Solution> {

	private Solution mNext;

	LinkedSolutionIterator(final Solution theHead) {
		mNext = theHead;
	}

	@Override
	public boolean hasNext() {
		return mNext != null;
	}

	@Override
	public Solution next() {
		if (mNext == null) {
			throw new NoSuchElementException();
		}

		final Solution aCurrent = mNext;
		// The link is read before the solution is returned, so the caller may relink that solution
		// without cutting the walk.
		mNext = aCurrent.getNext();
		return aCurrent;
	}

	@Override
	public void close() {
		// After close, hasNext is false and next throws.
		mNext = null;
	}
}
