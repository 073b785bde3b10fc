/*
 * Base for operators with one argument whose variables, sort type, reset and close are by default
 * those of the argument. Subclasses override only what they change. closeNonRecursively leaves the
 * argument open, so a caller can close this operator without closing its input.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;

import java.util.Set;

/**
 * Base of the batch operators with one argument: by default the variables, sort, reset and close are those of the
 * argument.
 */
public abstract class AbstractUnaryBatchOperator extends AbstractBatchOperator implements UnaryBatchOp {

	protected final BatchOperator mArg;

	protected AbstractUnaryBatchOperator(final BatchOpContext theContext, final BatchOperator theArg) {
		super(theContext);
		mArg = theArg;
	}

	/**
	 * Uses the context of the argument.
	 */
	protected AbstractUnaryBatchOperator(final BatchOperator theArg) {
		this(theArg.getContext(), theArg);
	}

	@Override
	public BatchOperator getArg() {
		return mArg;
	}

	@Override
	public Set<Integer> getVars() {
		return mArg.getVars();
	}

	@Override
	public SortType getSortType() {
		return mArg.getSortType();
	}

	@Override
	public void reset(final long theInclusiveBound) {
		mArg.reset(theInclusiveBound);
	}

	@Override
	public void close() {
		// close is recursive; closeNonRecursively below is the way to close only this operator.
		mArg.close();
	}

	@Override
	public void closeNonRecursively() {
		// the argument is left open
	}
}
