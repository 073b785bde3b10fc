package com.selrobex.drasator.plan.eval.vector;

/**
 * Interface for operators that take a single argument operator.
 *
 */
public interface UnaryBatchOp extends BatchOperator {

    /**
     * Return the single argument to this operator.
     *
     * @return the argument operator
     */
    public BatchOperator getArg();

    /**
     * Close this operator, but don't close, or really release, any of its arguments' resources.
     * Typically, you don't want to call this, but rather, want to call {@link #close()}.
     */
    public void closeNonRecursively();

    /**
     * Builds an operator like this one that reads from theArg in place of getArg().
     */
    public BatchOperator copyForArgument(BatchOperator theArg);
}
