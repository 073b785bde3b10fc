/*
 * Extends a batch sequence with forward skipping by sort-key value, rewinding and a row count,
 * plus a Builder that collects batches before build.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

public interface SortedBatchSequence extends BatchSequence {

    boolean skipTo(long value);

    void reset();

    int size();

    interface Builder extends AutoCloseable {
        void add(SolutionBatch theSolutionBatch) throws OperatorException;

        SortedBatchSequence build();

        @Override
        void close();
    }
}
