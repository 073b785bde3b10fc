/*
 * Contract for the grouping strategies that GroupByBatchOp drives: pull, skip, reset and close.
 */
package com.selrobex.drasator.plan.eval.vector;

public interface GroupByAlgorithm extends AutoCloseable {

    SolutionBatch next();

    boolean skip(int variable, long value);

    void reset (long inclusiveBound);

    @Override
    void close();
}
