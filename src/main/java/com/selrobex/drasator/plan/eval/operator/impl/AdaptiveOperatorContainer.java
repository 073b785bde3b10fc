/*
 * Wraps an operator so that it can be swapped at run time. If computing the next solution or
 * skipping throws OperatorAdaptationException, the container takes the replacement operator
 * carried by that exception and keeps serving solutions from it. In that case it closes the
 * current operator non-recursively and records the adaptation description. The replaced operator's
 * memory metrics are kept and merged with those of the new operator.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 *
 * This {@link OperatorContainer} allows adaptation by catching {@link OperatorAdaptationException} and replacing the underlying operator.
 *
 *
 */
public class AdaptiveOperatorContainer extends OperatorContainer {
    /** A description of the adaptation that took place. */
    private String mAdaptation = null;
    
    /** The metrics of the memory owned by the operator this container replaces. */
    private OperatorMemoryMetrics mMemoryMetrics = OperatorMemoryMetrics.EMPTY;

    /**
     * Constructor
     */
    public AdaptiveOperatorContainer(Operator op) {
        super(op);
    }

    @Override
    protected Solution computeNext() {
        try {
            return super.computeNext();
        } catch (OperatorAdaptationException ex) {
            // Metrics are read before the operator is closed, so the replaced operator's memory
            // use still shows in getMemoryMetrics.
            mMemoryMetrics = mOperator.getMemoryMetrics();
            
            mOperator.closeNonRecursively();
            mOperator = ex.getOperator();
            mAdaptation = ex.getAdaptation();
            // The replacement is asked for its first solution at once, so the call that triggered
            // the adaptation still returns a result, or endOfData if the replacement is empty.
            return mOperator.hasNext() ? mOperator.next() : endOfData();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution target, Solution bound) throws OperatorException {
        try {
            return super.computeSkipTo(target, bound);
        } catch(OperatorAdaptationException ex) {
            mMemoryMetrics = mOperator.getMemoryMetrics();
            
            mOperator.closeNonRecursively();
            mOperator = ex.getOperator();
            mAdaptation = ex.getAdaptation();
            // The interrupted skip is redone on the replacement with the same target and bound;
            // null means nothing was reached.
            return mOperator.skipTo(target, bound) ? mOperator.next() : null;
        }
    }

    @Override
    protected Solution computeSkipTo(Solution target) throws OperatorException {
        // An unbounded skip becomes a skip with a null bound, so adaptation is handled in one
        // place.
        return computeSkipTo(target, null);
    }

    public String getAdaptation() {
        return mAdaptation;
    }

    @Override
    OperatorContainer copyForArgument(Operator op) {
        return new AdaptiveOperatorContainer(op);
    }
    
    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        // Before any adaptation, only the current operator's metrics count; after one, the saved
        // metrics of the replaced operator are merged in.
        return mAdaptation != null ? mMemoryMetrics.merge(mOperator.getMemoryMetrics()) : mOperator.getMemoryMetrics();
    }
}
