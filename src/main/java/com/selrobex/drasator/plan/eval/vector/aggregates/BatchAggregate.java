/*
 * Contract: aggregate is fed batches, computeResult writes one result ID into a cell, and reset
 * starts a new group.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

public interface BatchAggregate extends AutoCloseable {

    void aggregate(SolutionBatch batch);

    void computeResult(int outVar, short outRow, SolutionBatch resultBatch);

    void reset();

    @Override
    void close();
}
