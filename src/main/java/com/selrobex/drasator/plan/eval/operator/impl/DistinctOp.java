/*
 * Passes the argument's solutions through unchanged, except that each one's multiplicity is forced
 * to 1, so a solution counted several times is reported once. The operator keeps the argument's
 * sort type and delegates skipTo to the argument.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.DistinctOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

final class DistinctOp extends AbstractUnaryOperator implements DistinctOperator {

	public DistinctOp(ExecutionContext theIndex, Operator theArg) {
		// The argument's sort type is kept because the order of solutions is unchanged.
		super(theIndex, theArg, theArg.getSortType());
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		DistinctOp op = new DistinctOp(mExecutionContext, theArg);
		// The copy shares this operator's memory metrics collector instead of starting a new one.
		op.mMemMetricsCollector = mMemMetricsCollector;
		return op;
	}

	@Override
	public boolean setsMultiplicity() {
		return false;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Distinct";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (getArg().hasNext()) {
			Solution aSoln = getArg().next();
			aSoln.setMultiplicity(1L);
			return aSoln;
		} else {
			return endOfData();
		}
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln) throws OperatorException {
		// When the argument's skipTo fails, iteration ends; otherwise the argument's next solution
		// is taken and its multiplicity is set to 1.
		if (!getArg().skipTo(theSoln)) {
			return endOfData();
		}
		else {
			Solution aSoln = mArg.next();
			aSoln.setMultiplicity(1L);
			return aSoln;
		}
	}
}
