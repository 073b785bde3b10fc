/*
 * Base for skipping operators with one argument. The superclass gets the argument's single sort
 * key. Variables, sort type, bounded reset and close are all forwarded to the argument, so a
 * subclass only supplies how batches are produced and skipped.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.SortType;

import java.util.Set;

/**
 * Base of the skipping batch operators with one argument, keeping the variables and sort of the argument.
 */
public abstract class AbstractSkippingUnaryBatchOp extends AbstractSkippingBatchOperator implements UnaryBatchOp {

	protected final BatchOperator mArg;

	protected AbstractSkippingUnaryBatchOp(final BatchOpContext theContext, final BatchOperator theArg) {
		// The argument's sort type is read here, so the argument must already report its sort when
		// this operator is built.
		super(theContext, theArg.getSortType().getSingleSortKey());
		mArg = theArg;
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
	protected void resetChildren(final long theInclusiveBound) {
		mArg.reset(theInclusiveBound);
	}

	@Override
	public void close() {
		mArg.close();
	}

	@Override
	public void closeNonRecursively() {
		// the argument is left open
	}
}
