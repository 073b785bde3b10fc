/*
 * Wraps one operator and forwards iteration, skipping, reset, variables and memory metrics to it,
 * so any operator can stand where a unary argument is expected. setOperator swaps the wrapped
 * operator later. The execution context and sort type are taken from the operator given to the
 * constructor and are not updated on a swap.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

/**
 * Allows an arbitrary operator to be used as an argument to a {@link UnaryOperator}
 *
 *
 */
public class OperatorContainer extends AbstractOperator {
    protected Operator mOperator;

    public OperatorContainer(Operator op) {
        super(op.getExecutionContext(), op.getSortType());
        mOperator = op;
    }

    public Operator getOperator() {
        return mOperator;
    }

    OperatorContainer copyForArgument(Operator op) {
        return new OperatorContainer(op);
    }

    public void setOperator(Operator op) {
        // Resetting first runs performReset on the outgoing operator and clears the container's
        // own iteration state; the incoming operator is not reset here.
        reset();
        mOperator = op;
    }

    @Override
    public Set<Integer> getVars() {
        return mOperator.getVars();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() {
        return mOperator.hasNext() ? mOperator.next() : endOfData();
    }

    @Override
    protected Solution computeSkipTo(Solution target, Solution bound) throws OperatorException {
        // When skipTo fails, this returns null rather than calling endOfData.
        return mOperator.skipTo(target, bound) ? mOperator.next() : null;
    }

    @Override
    protected void performReset() {
        mOperator.reset();
    }

    @Override
    protected Solution computeSkipTo(Solution target) throws OperatorException {
        // A skip without a bound forwards a null bound to the two-argument form.
        return computeSkipTo(target, null);
    }

    @Override
    public void close() {
        // AutoCloser closes the wrapped operator and the container's own base state together.
        AutoCloser.close(mOperator, () -> super.close());
    }

    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        return mOperator.getMemoryMetrics();
    }
}
