package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

/**
 * A distinct filter for batches.
 *
 * <p> It is not defined whether multiple rows in the input batch can be added to the written batch.
 * </p>
 */
public interface DistinctBatchFilter extends AutoCloseable {
    /**
     * Fill the output selection vector with distinct row indexes supplied by the input selection vector.
     *
     * @param inBatch        the batch to filter
     * @param startInclusive the first index of the input rows (inclusive)
     * @param uptoExclusive  the last index of the input rows (exclusive)
     * @param initOutIdx     the index in the output selection vector where to start inserting
     * @return the number of entries added
     */
    short filter(SolutionBatch inBatch, short startInclusive, short uptoExclusive, short initOutIdx)
            throws OperatorException;

    /**
     * Forgets all rows seen so far, so later rows are judged without regard to earlier ones.
     */
    void reset();

    @Override
    void close();

    /**
     * This is called before the next batch is filtered.
     * The filter uses this signal to decide if it needs to reset itself.
     */
    default void mayReset() {
        // The default resets on every call, so distinctness then holds only among rows filtered
        // since the previous call.
        reset();
    }
}
