/*
 * Expands each input solution over the owl:sameAs equivalents of the node bound to one variable,
 * emitting one solution per equivalent. computeNext pulls input solutions from the argument one at
 * a time and hands each to expand, which queries the equality index connection and stores the
 * resulting stream in mExpanded. That stream is drained before the next input is read. A value of
 * 0 passes through unchanged. The index connection is held until close, while reset drops only the
 * current stream.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;

import java.util.Collections;
import java.util.Set;

/**
 * <p>An operator to find equivalents to a given node.</p>
 *
 */
final class ExpandUnderSameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

	/**
	 * The connection to the equality reasoner
	 */
	private final EqualityIndexConnection mEqualityIndexConnection;

	/**
	 * The variable to expand
	 */
	private final int mVar;

	/**
	 * Solutions which have been expanded
	 */
	private CloseableIterator<Solution> mExpanded = SolutionIterator.empty();

	/**
	 * Create a new {@link ExpandUnderSameAsOperator}.
	 *
	 * @param theArg     the input
	 * @param theVar     the variable to expand over
	 */
	ExpandUnderSameAsOperator(ExecutionContext theContext, Operator theArg, int theVar) {
		// Output is marked unsorted because each input row fans out into several rows whose new
		// values follow the index's order.
		super(theContext, theArg, SortType.UNSORTED);
		mVar = theVar;
		// The equality index connection is opened once per operator and closed only in close.
		mEqualityIndexConnection = theContext.getConnection().as(ReasonerConnection.class).get().openEqualityIndexConnection();
	}

	@Override
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		return new ExpandUnderSameAsOperator(mExecutionContext, theArg, mVar);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		final Operator aArg = getArg();
		// This loops rather than testing once because mExpanded starts empty. Each exhausted
		// stream is closed before it is replaced, so its index iterator is released.
		while (!mExpanded.hasNext()) {
			mExpanded.close();
			if (!aArg.hasNext()) {
				return endOfData();
			} else {
				expand(aArg.next());
			}
		}

		return mExpanded.next();
	}

	private void expand(Solution theArgNext) {
		final long aVal = theArgNext.get(mVar);

		// Don't reason with the empty solution
		if (aVal == 0) {
			// Not the most efficient
			mExpanded = SolutionIterator.of(theArgNext);
		} else {

			// Starts as an empty iterator so the catch block can close it even when getEquivalents
			// itself throws.
			CloseableLongIterator aEquivalents = CloseableLongIterator.of(LongIterators.emptyIterator());
			try {
				aEquivalents = mEqualityIndexConnection.getEquivalents(aVal);
				// The first equivalent overwrites the bound value in the input solution itself.
				// For example, if the index yields 7, 9, 12, the input row now holds 7 and the
				// other two ids go to the expansion iterator.
				theArgNext.set(mVar, aEquivalents.next());
				if (aEquivalents.hasNext()) {
					// Ownership of aEquivalents passes to the expansion iterator, which closes it
					// in its own close.
					mExpanded = createExpansionIterator(aEquivalents, theArgNext);
				} else {
					mExpanded = SolutionIterator.of(theArgNext);
					aEquivalents.close();
				}
			} catch (IndexException theE) {
				aEquivalents.close();
				throw new OperatorException("Error while reading the owl:sameAs index", theE);
			}
		}
	}

	private CloseableIterator<Solution> createExpansionIterator(final CloseableLongIterator theNodes, final Solution theArgSolution) {
		return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Solution>() {

			// Copied after the first equivalent was written. This one instance is overwritten and
			// returned for every further equivalent, so each row must be used before the next is
			// requested.
			final Solution mArgSolution = theArgSolution.copy();
			boolean mFirst = true;

			@Override
			protected Solution computeNext() {
				// The input solution, already holding the first equivalent, is returned before any
				// copies.
				if (mFirst) {
					mFirst = false;
					return theArgSolution;
				}

				if (theNodes.hasNext()) {
					final long aEq = theNodes.next();
					mArgSolution.set(mVar, aEq);
					return mArgSolution;
				} else {
					return endOfData();
				}
			}

			@Override
			public void close() {
				Disposables.markReleased(this);
				AutoCloser.close(theNodes);
			}
		});
	}

	@Override
	public Solution computeSkipTo(final Solution theTarget) throws OperatorException {
		checkCanceled();
		// After the argument is skipped, any partly drained expansion is discarded and the next
		// input row is expanded from its first equivalent.
		if (mArg.skipTo(theTarget)) {
			mExpanded.close();
			expand(mArg.next());
			return computeNext();
		} else {
			return endOfData();
		}
	}

	@Override
	public void close() throws OperatorException {
		// Closes the argument, then the current expansion stream, then the index connection.
		super.close();
		mExpanded.close();
		mEqualityIndexConnection.close();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Expand(" + mVar + ")";
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		mExpanded.close();
		mExpanded = SolutionIterator.empty();
	}

	@Override public Set<Integer> getBoundVars() {
		// Only the expanded variable is reported as bound by this operator.
		return Collections.singleton(mVar);
	}
}
