/*
 * Implements the ADD graph update: each computeNext call hands GraphUpdateOp.ADD to the
 * superclass's updateGraphs. That call works from the source and destination graphs, silent flag
 * and options given to the constructor.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.drasator.stark.Resource;

final class AddOperatorImpl extends AbstractGraphUpdateOperator implements AddOperator {

    public AddOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    /**
     * Same as the other constructor, but passes explicit options through to the superclass.
     */
    public AddOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph,
            Options theOptions) {
        super(theConn, theSilent, theSourceGraph, theDestGraph, theOptions);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return updateGraphs( GraphUpdateOp.ADD );
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        // Double dispatch, so visitors reach the overload for this operator type.
        theVisitor.visit( this );
    }
}
