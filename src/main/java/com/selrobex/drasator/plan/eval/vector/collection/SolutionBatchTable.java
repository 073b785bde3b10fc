/*
 * Declares a table that answers key lookups and compatibility probes with BatchSequences and
 * per-row callbacks. It also provides an always-empty table, EMPTY, and a Builder that accumulates
 * batches before build produces the table.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

import javax.annotation.Nonnull;

/**
 * A vectorized implementation of a {@link com.selrobex.drasator.plan.eval.operator.SolutionTable}.
 *
 */
public interface SolutionBatchTable extends AutoCloseable {

    /**
     * Receives, for each input row index, whether the table holds any compatible solution.
     */
    public interface BatchContainsConsumer {
        void call(final short correspondingInRowIdx, final boolean found);
    }

    public interface BatchConsumer {
        void call(final short correspondingInRowIdx, final SolutionBatch.Row row,
                  final BatchSequence batchSequence);
    }

    @Nonnull
    BatchSequence lookup(final Solution theKey);

    @Nonnull
    BatchSequence compatibleWith(final Solution theKey);

    /**
     * Probes each row of the batch through one shared Row view. The sequence passed to handle is
     * closed when handle returns, and the Row moves on in the next iteration, so handle must read
     * both during the call.
     */
    default void compatibleWith(final SolutionBatch theBatch, BatchConsumer handle) throws OperatorException {
        final short size = theBatch.size();
        SolutionBatch.Row row = theBatch.getRow();
        for (short inRowIdx = 0; inRowIdx < size; inRowIdx++) {
            row.setRow(inRowIdx);
            try (BatchSequence seq = compatibleWith(row)) {
                handle.call(inRowIdx, row, seq);
            }
        }
    }

    void containsCompatible(final SolutionBatch theBatch, BatchContainsConsumer handle);

    /**
     * Returning false is always permitted; true is reported by EMPTY and by
     * SimpleSolutionBatchTable when its table is empty.
     */
    default boolean couldBeEmpty() {
        return false;
    }

    @Override
    void close();

    SolutionBatchTable EMPTY = new SolutionBatchTable() {
        @Nonnull
        @Override
        public BatchSequence lookup(Solution theKey) {
            return BatchSequence.EMPTY;
        }

        @Nonnull
        @Override
        public BatchSequence compatibleWith(Solution theKey) {
            return BatchSequence.EMPTY;
        }

        @Override
        public void containsCompatible(SolutionBatch theBatch, BatchContainsConsumer handle) {
            // Reports not found for every row without inspecting it.
            final short size = theBatch.size();
            for (short inRowIdx = 0; inRowIdx < size; inRowIdx++) {
                handle.call(inRowIdx, false);
            }
        }

        @Override
        public boolean couldBeEmpty() {
            return true;
        }

        @Override
        public void close() {
        }
    };

    interface Builder extends AutoCloseable {
        void add(SolutionBatch theSolutionBatch) throws OperatorException;

        /**
         * Build the SolutionBatchTable.
         * @return new {@link SolutionBatchTable}
         */
        SolutionBatchTable build();

        @Override
        void close();
    }
}
