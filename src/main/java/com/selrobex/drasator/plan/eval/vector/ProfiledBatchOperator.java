package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.profiler.OperatorProfilerData;

import javax.annotation.Nonnull;

/**
 * Wrapper operator that profiles the nested operator in place. The profiling here is shallow, it does not traverse
 * into the children of the nested operator, it only times the {@code next()} and {@code skip()} calls of the operator itself.
 */
public final class ProfiledBatchOperator extends AbstractUnaryBatchOperator {

    /**
     * The profiled data for the wrapped operator
     */
    private final OperatorProfilerData mProfilerData;

    /**
     * @see ProfiledBatchOperator#ProfiledBatchOperator(BatchOperator, OperatorProfilerData)
     */
    public ProfiledBatchOperator(BatchOperator theArg) {
        this(theArg, new OperatorProfilerData(true));
    }

    /**
     * Creates a new profiled operation which wraps the evaluation of the {@code next()} and {@code skip()} methods of
     * the given operator. It does not copy the operator and does not eagerly compute its results.
     *
     * @param theArg          the wrapped operator
     * @param theProfilerData the profiler data to record into
     */
    public ProfiledBatchOperator(BatchOperator theArg, OperatorProfilerData theProfilerData) {
        super(theArg);
        mProfilerData = theProfilerData;
    }

    @Override
    public void accept(final BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator copyForArgument(BatchOperator theOperator) {
        // The copy shares the same profiler data, so timings from both accumulate together.
        return new ProfiledBatchOperator(theOperator, mProfilerData);
    }

    /**
     * Returns the profiler data of this operator.
     *
     * @return the profiled data
     */
    public OperatorProfilerData getProfilerData() {
        return mProfilerData;
    }

    @Nonnull
    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        // The wrapper adds no memory of its own; the metrics come from the wrapped operator.
        return mArg.getMemoryMetrics();
    }

    public String getAdaptation() {
        return null;
    }

    @Override
    public SolutionBatch next() {
        mProfilerData.startNext();

        try {
            SolutionBatch next = mArg.next();
            if (next != null) {
                // Only rows of non-null batches are counted as results.
                mProfilerData.incResults(next.size());
            }
            return next;
        }
        finally {
            // Stopped in finally, so the timer is closed even if the wrapped next throws.
            mProfilerData.stopNext();
        }
    }

    @Override
    public boolean skip(int variable, long value) {
        mProfilerData.startSkip();
        try {
            return mArg.skip(variable, value);
        }
        finally {
            // Stopped in finally, so a throwing skip still ends its timing.
            mProfilerData.stopSkip(false);
        }
    }
}
