/*
 * Expands each argument solution into several output solutions, one per projection expression, and
 * hands them out one at a time. computeNext pulls argument solutions into a buffer through project
 * until something is buffered, then polls from it, so the output keeps expression order within
 * each argument solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

/**
 * A multiplexed projection (e.g. of the templates of a CONSTRUCT): each solution of the argument gives one solution
 * for each expression of the projection.
 */
public final class ProjectionOp extends AbstractProjectionOp {

	/**
	 * The solutions projected from the last solution of the argument that were not given yet.
	 */
	private final Deque<Solution> mBuffer = new ArrayDeque<>();

	public ProjectionOp(final ExecutionContext theContext, final Operator theArg, final Projection theProj, final SortType theSortType) {
		super(theContext, theArg, theProj, theSortType);
	}

	/**
	 * A projection whose solutions are not sorted: the solutions given for the expressions of one solution of the
	 * argument follow each other, so no order of the argument survives in general.
	 */
	public ProjectionOp(final ExecutionContext theContext, final Operator theArg, final Projection theProj) {
		this(theContext, theArg, theProj, SortType.UNSORTED);
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new ProjectionOp(mExecutionContext, theArg, mProjection, mSortType);
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// This is a loop rather than a single read because project adds nothing when the
		// projection has no expressions. With two expressions and argument solutions s1, s2, the
		// output is e1(s1), e2(s1), e1(s2), e2(s2).
		while (mBuffer.isEmpty()) {
			if (!getArg().hasNext()) {
				return endOfData();
			}
			project(getArg().next(), mBuffer);
		}

		return mBuffer.poll();
	}

	@Override
	protected void performReset() throws OperatorException {
		// Clearing first drops projections of an argument solution read before the reset, which
		// would otherwise be returned ahead of the restarted argument.
		mBuffer.clear();
		super.performReset();
	}

	@Override
	void project(final Solution theArg, final Collection<Solution> theOutput) {
		for (ProjectionExpression aExpression : mProjection) {
			aExpression.apply(theArg, mSolution);
			// When mMult is set, each projected solution takes the argument solution's
			// multiplicity.
			if (mMult) {
				mSolution.setMultiplicity(theArg.getMultiplicity());
			}
			// mSolution is overwritten by the next expression
			theOutput.add(mSolution.copy());
		}
	}

	@Override
	public String toString() {
		return "Projection(" + mProjection + ")";
	}
}
