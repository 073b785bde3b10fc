/*
 * Carries out a graph MOVE by handing the shared graph-update logic of AbstractGraphUpdateOperator
 * the MOVE operation, along with the silent flag and the source and destination graphs given to
 * the constructor.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.drasator.stark.Resource;

/**
 * <p>An implementation of {@link MoveOperator}.</p>
 */
final class MoveOperatorImpl extends AbstractGraphUpdateOperator implements MoveOperator {

	public MoveOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		// The whole move happens in this call, and what it yields comes from updateGraphs.
		return updateGraphs(GraphUpdateOp.MOVE);
	}

	/**
	 * @see OperatorVisitor#visit(MoveOperator)
	 */
	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}
}
