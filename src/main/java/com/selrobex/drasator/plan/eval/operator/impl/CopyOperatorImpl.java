/*
 * Runs a COPY from a source graph to a destination graph. The work is delegated to the
 * superclass's updateGraphs routine, tagged with the COPY kind, and visitor dispatch goes to the
 * overload for this type.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.drasator.stark.Resource;

/**
 * Token iterator for a COPY operation.
 *
*/
final class CopyOperatorImpl extends AbstractGraphUpdateOperator implements CopyOperator {

	public CopyOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph) {
		super(theConn, theSilent, theSourceGraph, theDestGraph);
	}

    /**
     * Differs from the other constructor only in forwarding the given options to the superclass.
     */
    public CopyOperatorImpl(final ExecutionContext theConn, final boolean theSilent, final Resource theSourceGraph, final Resource theDestGraph, final Options theOptions) {
        super(theConn, theSilent, theSourceGraph, theDestGraph, theOptions);
    }

	/**
	 * The solution returned by updateGraphs for the COPY kind is this operator's result.
	 */
	@Override
	protected Solution computeNext() throws OperatorException {
		return updateGraphs(GraphUpdateOp.COPY);
	}

	@Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
