/*
 * Handles graph creation by passing the single source graph to the superclass with no destination.
 * Computing a result only asserts that the source graph does not already exist, then ends.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.drasator.stark.Resource;

/**
 * Token iterator for a CREATE operation.
 *
*/
final class CreateOperatorImpl extends AbstractGraphUpdateOperator implements CreateOperator {

	CreateOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph) {
		super(theConn, theSilent, theSourceGraph, null);
	}

	/**
	 * No solution is ever produced: an existing graph surfaces through assertSourceNotExists, and
	 * otherwise iteration stops at once.
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		assertSourceNotExists();
		return endOfData();
	}

	@Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
