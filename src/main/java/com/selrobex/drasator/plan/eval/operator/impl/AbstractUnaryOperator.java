package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;

import java.util.Set;

/**
 * <p>A base class for implementations of {@link UnaryOperator}, by default the methods implemented here will not alter the metadata returned from the argument op.</p>
 *
 */
public abstract class AbstractUnaryOperator extends AbstractOperator implements UnaryOperator {

	/**
	 * The operator being transformed
	 */
	protected final Operator mArg;

	/**
	 * Constructor
	 * @param theIndex the index
	 * @param theArg the argument to the operator
	 */
	protected AbstractUnaryOperator(final ExecutionContext theIndex, final Operator theArg) {
		// Defaults to an unsorted operator.
		this(theIndex, theArg, SortType.UNSORTED);
	}

	/**
	 * Constructor
	 * @param theIndex the index
	 * @param theArg the argument to the operator
	 * @param theSortType the sort type of the operator
	 */
	protected AbstractUnaryOperator(final ExecutionContext theIndex, final Operator theArg, final SortType theSortType) {
		super(theIndex, theSortType);
		mArg = theArg;
	}

	/**
	 * @return the arg of the operator
	 */
	@Override
	public Operator getArg() {
		return mArg;
	}

	@Override
	public void close() throws OperatorException {
		// This operator's resources are closed before its argument.
		super.close();

		// A null argument is tolerated here and in performReset, but not in setsMultiplicity,
		// getVars or mayGenerateLazyValues.
		if (mArg != null) {
			mArg.close();
		}
	}

	@Override
	public boolean setsMultiplicity() { return mArg.setsMultiplicity(); }

	@Override
	public void closeNonRecursively() {
		// Closes only this operator and leaves the argument open.
		super.close();
	}

	@Override
	protected void performReset() throws OperatorException {
		if (mArg != null) {
			mArg.reset();
		}
	}

	@Override
	public Set<Integer> getVars() { return mArg.getVars(); }

	@Override
	public LazyValues mayGenerateLazyValues() {
		return mArg.mayGenerateLazyValues();
	}

}
