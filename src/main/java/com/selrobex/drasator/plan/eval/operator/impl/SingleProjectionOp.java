/*
 * Maps each argument solution through one projection expression into a single reused output
 * solution, also carrying the multiplicity over when mMult is set. The constructor keeps the lone
 * expression and builds a BindSkipping context from this operator's sort type and the argument's.
 * Skips then either compare against a constant or are turned into a skip on the argument, with the
 * requested value moved onto the argument's own sort key.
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
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.util.SortTypeUtils;

import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Operator which projects a set of expressions to a set of variables from an input operator
 *
 */
public final class SingleProjectionOp extends AbstractProjectionOp {

	private final ProjectionExpression mProj;
	private final BindSkipping mSkipCxt;

	private Solution mSkipTarget;

	public SingleProjectionOp(final ExecutionContext theContext, final Operator theArg, final Projection theProj, final SortType theSortType) {
		super(theContext, theArg, theProj, theSortType);

		// Runs only when assertions are enabled.
		assert validateSortType(theProj, theArg, theSortType) : String.format("Invalid sort type for projection:%n%s%n%s%n%s",
				theSortType, new StringRenderer().render(theArg), theProj);

		// getOnlyElement throws if the projection has more than one expression, so the operator
		// supports zero or one; an empty projection becomes ProjectionExpression.of().
		mProj = theProj.size() > 0 ? Iterables.getOnlyElement(theProj) : ProjectionExpression.of();
		mSkipCxt = BindSkipping.forProjection(theSortType, theArg.getSortType(), mProj);

		if (mSkipCxt.skipByArgVar()) {
			// A one-variable solution created once and rewritten on every skip; it stays null when
			// skipping does not go by an argument variable.
			mSkipTarget = theContext.getSolutionFactory().variables(Set.of(mSkipCxt.getArgSortKey())).newSolution();
		}
	}

	private boolean validateSortType(final Projection projection, final Operator arg, final SortType sortType) {
		if (arg instanceof EmptyOp) {
			return true;
		}

		final SortType valid = SortTypeUtils.forProjection(arg.getSortType(), projection);

		// The check applies only when either sort type is simply sorted; then every requested sort
		// key must be compatible with the sort the projection yields. An EmptyOp argument always
		// passes.
		return (valid.isSimpleSorted() || sortType.isSimpleSorted())
				? sortType.getSortKeys().stream().allMatch(valid::isCompatible)
				: true;
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		assert theArg.getSortType().equals(mArg.getSortType());

		return new SingleProjectionOp(mExecutionContext, theArg, mProjection, mSortType);
	}

	@Override
	public String toString() {
		return "Projection(" + mProjection + ")";
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (!getArg().hasNext()) {
			return endOfData();
		}

		Solution aSoln = getArg().next();

		return project(aSoln);
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln, final Solution theBound) throws OperatorException {
		// If by constant or according to a modified key
		if (mSkipCxt.getConstant() != 0) {
			// A constant of zero falls through to the argument skip. Example with constant 5: a
			// requested value of 3 gives the next projected argument solution, while 7 ends the
			// data.
			final long target = theSoln.get(mSkipCxt.getSortKey());

			return target <= mSkipCxt.getConstant()
				? mArg.hasNext()
				  ? project(mArg.next())
				  : endOfData()
				: endOfData();
		}

		Solution target = theSoln;

		if (mSkipTarget != null) {
			// Example: the output sort key value 42 is copied onto the argument's sort key, so the
			// argument skips by its own variable.
			mSkipTarget.set(mSkipCxt.getArgSortKey(), theSoln.get(getSortType().getSingleSortKey()));
			target = mSkipTarget;
		}

		if (!mArg.skipTo(target, theBound)) {
			return endOfData();
		}
		else {
			return project(mArg.next());
		}
	}

	private Solution project(final Solution theSoln) throws OperatorException {
		if (mMult) {
			mSolution.setMultiplicity(theSoln.getMultiplicity());
		}

		if (mProj == null) {
			return mSolution;
		}

		// The same mSolution instance is returned on every call, so a caller that keeps a result
		// past the next call must copy it.
		mProj.apply(theSoln, mSolution);

		return mSolution;
	}

	@Override
	void project(final Solution argSolution, final Collection<Solution> output) {
		if (mProj != null) {
			mProj.apply(argSolution, mSolution);
			mSolution.setMultiplicity(argSolution.getMultiplicity());
			// A copy is added because mSolution is overwritten for the next input; unlike the
			// other project method, the multiplicity is always set here.
			output.add(mSolution.copy());
		}
	}

}
