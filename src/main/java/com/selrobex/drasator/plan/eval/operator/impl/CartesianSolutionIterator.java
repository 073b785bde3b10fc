package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An iterator that generates the cartesian product of all of its arguments. In this case it is not possible to easily share join
 * implementations. 
 */

class CartesianSolutionIterator<S extends Solution> implements SolutionIterator<Solution> {
	/**
	 * The left most solution iterator.
	 */
	protected SolutionIterator<? extends S> mLeftMost;

	/**
	 * The individual iterations.
	 */
	protected ResetableSolutionIterator<? extends S>[] mIterations;

	/**
	 * The individual solutions used.
	 */
	protected Solution[] mSolutions;

	private SolutionJoiner[] mJoiners;

	private final SolutionFactory<S> mFactory;

	private Solution mNext = null;
	
	private boolean mFirst = true;

	CartesianSolutionIterator(final SolutionFactory<S> theFactory) {
		mFactory = theFactory;
		Disposables.markCreated(this);
	}

	@SafeVarargs
	public CartesianSolutionIterator(final SolutionFactory<S> theFactory, final List<? extends Set<Integer>> theVarCollections,
			final SolutionIterator<? extends S> theLeftMost, final ResetableSolutionIterator<? extends S>... theIterations) {
		mFactory = theFactory;
		mLeftMost = theLeftMost;
		mIterations = theIterations;
		initCartesian(theVarCollections);
		Disposables.markCreated(this);
	}
	
	void initCartesian(final List<? extends Set<Integer>> theVarCollections) {
		mSolutions = new Solution[mIterations.length + 1];
		mJoiners = new SolutionJoiner[mIterations.length];
		// Joiner k joins the variables accumulated over positions 0..k with those of position k+1.
		// For example, var sets {0},{1},{2} give joiners ({0},{1}) and ({0,1},{2}).
		// theVarCollections needs one more entry than mIterations.
		Set<Integer> aAccumulated = Sets.newHashSet(theVarCollections.get(0));
		for (int i = 1; i < mIterations.length + 1; i++) {
			mJoiners[i - 1] = mFactory.createSolutionJoiner(aAccumulated, theVarCollections.get(i));
			aAccumulated.addAll(theVarCollections.get(i));
		}
		startCartesian();
	}
	
	protected void startCartesian() {
		mFirst = true;
	}

	/**
	 * Called by the owner of the iterator before its first use; subclasses set up their inputs here. Does
	 * nothing by default.
	 */
	public void init() {
	}

	@Override
	public void close() throws OperatorException {
		Disposables.markReleased(this);
		// AutoCloser closes every registered iterator even when one fails; the failure is rethrown
		// as an OperatorException.
		try (AutoCloser aCloser = AutoCloser.create()) {
			aCloser.register(mLeftMost);
		for (int i = 0; i < mIterations.length; i++) {
			aCloser.register(mIterations[i]);
			mIterations[i] = null;
			mSolutions[i] = null;
			mJoiners[i] = null;
		}
		}
		catch (Exception e) {
			Throwables.propagateIfPossible(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public boolean hasNext() {
		if (mNext != null) {
			return true;
		}
		else {
			// two cases, initial call and later? The initial call needs to start at the left
			// while the later calls resume at the last iteration.
			if (mFirst) {
				if (computeNextOutputSolution(-1)) {
					mFirst = false;
					return true;
				}
				return false;
			}
			// Later calls advance the innermost iteration; earlier positions move only when it
			// runs out.
			if (computeNextOutputSolution(mIterations.length - 1)) {
				return true;
			}
			// Exhausted: later calls go back to the leftmost iterator, which has no more solutions.
			mFirst = true;
			return false;
		}
	}
	
	/**
	 * Depth-first backtracking. Index -1 pulls the next leftmost solution, and index i extends
	 * mSolutions[i] with iteration i. An exhausted iteration is reset and the index steps back.
	 * Returns false only once the leftmost iterator is exhausted.
	 */
	private boolean computeNextOutputSolution(final int theStartIndex) throws OperatorException {
		// compute next cartesian product
		int i = theStartIndex;
		while (true) {
			if (i == -1) {
				if (!leftNext()) {
					break;
				}
				++i;
			}
			else if (joinable(mIterations[i], i + 1)) {
				if (i == mIterations.length - 1) {
					mNext = mSolutions[mSolutions.length - 1];
					return true;
				}
				i++;
			}
			else {
				// Reset so this iteration replays in full against the next solution from the
				// earlier position.
				mIterations[i].reset();
				--i;
			}
		}
		
		return false;
	}

	private boolean leftNext() throws OperatorException {
		if (mLeftMost.hasNext()) {
			mSolutions[0] = mLeftMost.next();
			return true;
		}
		return false;
	}

	private boolean joinable(final SolutionIterator<? extends S> theIteration, final int theIndex) throws OperatorException {
		// TODO: do we really need to join between all of the solutions? It seems that we could simply directly
		// go to the child iteration and create a combined solution when everything is done.
		Solution aPreviouslyJoined = mSolutions[theIndex - 1];
		SolutionJoiner aJoiner = mJoiners[theIndex - 1];
		while (theIteration.hasNext()) {
			S aNext = theIteration.next();
			Solution aJoined = aJoiner.join(aPreviouslyJoined, aNext);
			if (aJoined != null) {
				mSolutions[theIndex] = aJoined;
				return true;
			}
		}
		return false;
	}

	@Override
	public Solution next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		return consumeNext();
	}
	
	private Solution consumeNext() {
		final Solution aTmp = mNext;
		mNext = null;
		return aTmp;
	}

	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}
}
