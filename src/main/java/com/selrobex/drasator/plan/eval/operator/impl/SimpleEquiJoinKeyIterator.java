package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.PeekingSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.NoSuchElementException;

/**
 * A simple implementation for traversing some number of values for a particular value, given some iterator that is sorted by that value sort key.
 *
 */
class SimpleEquiJoinKeyIterator implements SolutionEquiJoinKeyIterator, ResetableSolutionIterator<Solution> {

	private final PeekingSolutionIterator mIteration;
	private long mFixedValue;
	private final int mKey;

	/**
	 * This holds a matching solution already taken from the underlying iterator but not yet
	 * returned.
	 */
	private Solution mCurrent = null;

	SimpleEquiJoinKeyIterator(final PeekingSolutionIterator theOperator, final int theSortKey) {
		mIteration = theOperator;
		mKey = theSortKey;
	}

	/**
	 * Fix this holder on the value represented by {@code theValue}.  After this method is executed,
	 * calls to {@link #hasNext()} and {@link #next()} only return solutions for which the term
	 * id at the sort key (provided at construction time) is equal to {@code theValue}.
	 *
	 * <pre>fixValue(theValue).hasNext()</pre> evaluates to true when the current solution matches {@code theValue}.
	 * Calling {@code next} in this case will return that solution.
	 *
	 * <pre>fixValue(theValue).hasNext()</pre> evaluates to false iff the current solution is not equal to
	 * {@code theValue} OR the underlying iterator has been exhausted.
	 *
	 * @param theValue the value whose solutions are to be traversed
	 * @return this iterator, for method chaining.
	 */
	@Override
	public SimpleEquiJoinKeyIterator fixValue(long theValue) {
		return fixValue(null, theValue);
	}

	public SimpleEquiJoinKeyIterator fixValue(Solution theCurrent, long theValue) {
		// A preloaded current solution must already carry the fixed value at the key.
		assert theCurrent == null || theCurrent.get(mKey) == theValue;

		mFixedValue = theValue;
		mCurrent = theCurrent;

		return this;
	}

	/**
	 * The underlying iterator is not closed here; it stays open for later fixValue calls.
	 */
	@Override
	public final void close() throws OperatorException {
	}

	@Override
	public boolean hasNext() throws OperatorException {
		if (mCurrent != null) {
			return true;
		}

		if (mIteration.hasNext()) {
			final Solution aNext = mIteration.peek();
			final long aNextVal = aNext.get(mKey);

			// The underlying iterator is sorted ascending on the key. A larger value ends this run
			// without being consumed, so a later fixValue can still match it.
			if (aNextVal != mFixedValue) {
				assert mFixedValue < aNextVal : "Underlying iterator is out of order";

				return false;
			}
			else {
				// A solution is consumed from the underlying iterator only when its key matches.
				recordNext(mIteration.next());

				return true;
			}
		}
		else {
			return false;
		}
	}

	void recordNext(final Solution theSolution) {
		mCurrent = theSolution;
	}

	@Override
	public Solution next() throws OperatorException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Solution aTmp = mCurrent;

		// Clearing this makes the next hasNext advance the underlying iterator.
		mCurrent = null;

		return aTmp;
	}

	public Solution peek() {
		if (mCurrent != null) {
			return mCurrent;
		}

		if (hasNext()) {
			// A true hasNext has just stored the match in mCurrent.
			return mCurrent;
		}
		else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public SortType getSortType() {
		return mIteration.getSortType();
	}

	@Override
	public void reset() throws OperatorException {
		// Ignore, this is a linear iterator that returns the same solutions for a given value, so there's no real reset
		// capability other than letting the iterator traverse
	}
}
