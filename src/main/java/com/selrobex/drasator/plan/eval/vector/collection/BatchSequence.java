package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

import java.util.Set;

/**
 * A mutable single-pass sequence over {@link SolutionBatch}es.
 *
 * This does not implement {@link Iterator<SolutionBatch>} as it is more natural to
 * return {@code null} for end-of-data than to throw these {@link NoSuchElementException}s.
 */
public interface BatchSequence extends AutoCloseable {

    /**
     * The value returned by {@link #next()} once the sequence has been completely consumed.
     */
    SolutionBatch END_OF_DATA = null;

    Set<Integer> getVars();

    /**
     * Returns the next batch, or END_OF_DATA (null) once the sequence is exhausted, so callers
     * test for null instead of catching an exception.
     */
    SolutionBatch next();

    @Override
    void close();

    /**
     * A void sequence containing no rows.
     */
    BatchSequence EMPTY = new BatchSequence() {
        public Set<Integer> getVars() {
            return Set.of();
        }

        @Override
        public SolutionBatch next() {
            // Every call ends the sequence at once.
            return END_OF_DATA;
        }

        @Override
        public void close() {
        }
    };
}
