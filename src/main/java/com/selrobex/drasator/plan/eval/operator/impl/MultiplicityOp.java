/*
 * Expands solutions whose multiplicity is not 1 into that many consecutive returns of the same
 * solution, and passes multiplicity-1 solutions straight through. Pending repeats sit in
 * mSameSolutions, which computeNext drains before reading the argument again and which reset and
 * skipTo discard.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.stream.Stream;

/**
 * An operator which can expand any multiplicities into multiple solutions.
 *
 */
public final class MultiplicityOp extends AbstractUnaryOperator {

	private SolutionIterator<?> mSameSolutions = SolutionIterator.empty();

	public MultiplicityOp(ExecutionContext theIndex, Operator theArg) {
		super(theIndex, theArg, theArg.getSortType());
	}

	@Override
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		return new MultiplicityOp(mExecutionContext, theArg);
	}

	@Override
	protected Solution computeNext() {

		while (!mSameSolutions.hasNext()) {
			if (!mArg.hasNext()) {
				return endOfData();
			}
			else {
				Solution aNext = mArg.next();
				if (aNext.getMultiplicity() == 1L) {
					return aNext;
				}

				else {
					// A multiplicity of 0 yields an empty iterator, so the loop drops that
					// solution and reads the next one.
					expand(aNext);
				}
			}
		}

		return mSameSolutions.next();
	}

	private void expand(Solution theSolution) {
		long aMult = theSolution.getMultiplicity();
		// The original object is set to multiplicity 1 and returned aMult times: multiplicity 3
		// gives the same instance three times, each reporting 1.
		theSolution.setMultiplicity(1L);
		mSameSolutions = SolutionIterator.of(Stream.generate(() -> theSolution)
		                                           .limit(aMult));
	}

	@Override
	protected void performReset() throws OperatorException {
		mSameSolutions = SolutionIterator.empty();
		super.performReset();
	}

	@Override
	protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
		// Pending repeats are discarded before skipping; an expanded target returns its first
		// repeat through computeNext.
		mSameSolutions = SolutionIterator.empty();
		if (!mArg.skipTo(theSolution)) {
			return endOfData();
		}
		else {
			Solution aNext = mArg.next();
			if (aNext.getMultiplicity() != 1L) {
				expand(aNext);
				return computeNext();
			}
			else {
				return aNext;
			}
		}
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		// Only the argument is visited; this operator itself is never passed to the visitor.
		mArg.accept(theVisitor);
	}
}
