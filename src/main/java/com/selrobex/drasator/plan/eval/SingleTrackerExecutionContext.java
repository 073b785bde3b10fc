/*
 * Wraps an execution context so that every operator registering a memory tracker gets the same
 * one, which the wrapped context creates on the first registration. The tracker lives in a
 * MutableObject holder that copyFor and the builder pass on by reference, so copies share one
 * tracker. create starts a new holder and unwraps an existing wrapper, so wrappers do not nest.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.cache.PlanReuseResult;

import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Execution context that shares the memory tracker across copies
 *
 * <p>
 * This execution context is used to share a single memory tracker
 * across multiple query copies.
 * </p>
 */
public class SingleTrackerExecutionContext extends DelegatingExecutionContext {

    /**
     * Empty until the first registerMemoryTracker call, unless a constructor presets a tracker.
     * The same holder object may be referenced by several contexts.
     */
    private MutableObject<MemoryMetricCollector> mTrackerHolder = new MutableObject<>();

    private SingleTrackerExecutionContext(final ExecutionContext execCxt) {
        super(execCxt);
    }

    private SingleTrackerExecutionContext(final ExecutionContext execCxt,
                                          final MemoryMetricCollector tracker) {
        super(execCxt);
        mTrackerHolder.setValue(tracker);
        assert !(execCxt instanceof SingleTrackerExecutionContext) :
                "should not put one execution context wrapper on top of another";
    }

    private SingleTrackerExecutionContext(final ExecutionContext execCxt,
                                          final MutableObject<MemoryMetricCollector> trackerHolder) {
        super(execCxt);
        mTrackerHolder = trackerHolder;
    }

    public static SingleTrackerExecutionContext create(ExecutionContext execCxt) {
        // unwrap so that wrappers are not nested
        if (execCxt instanceof SingleTrackerExecutionContext) {
            // Unwrapping keeps the inner context but not the old holder, so the new wrapper starts
            // with a fresh, empty holder.
            return new SingleTrackerExecutionContext(((SingleTrackerExecutionContext) execCxt).mExecContext);
        }
        return new SingleTrackerExecutionContext(execCxt);
    }

    public static SingleTrackerExecutionContext create(ExecutionContext execCxt, MemoryMetricCollector tracker) {
        // unwrap so that wrappers are not nested
        if (execCxt instanceof SingleTrackerExecutionContext) {
            return new SingleTrackerExecutionContext(((SingleTrackerExecutionContext) execCxt).mExecContext, tracker);
        }
        return new SingleTrackerExecutionContext(execCxt, tracker);
    }

    @Override
    public MemoryMetricCollector registerMemoryTracker(Object theOperator) {
        // Only the first call reaches the wrapped context. Later calls from this context or any
        // copy sharing the holder return that tracker, whatever operator they pass.
        if (mTrackerHolder.getValue() == null) {
            mTrackerHolder.setValue(mExecContext.registerMemoryTracker(theOperator));
        }
        return mTrackerHolder.getValue();
    }

    @Override
    public ExecutionContext copyFor(PlanReuseResult theReusedPlan) {
        // Copies the inner context but reuses this holder object, so a tracker registered through
        // either context is seen by both.
        return new SingleTrackerExecutionContext(
                mExecContext.copyFor(theReusedPlan),
                /* tracker holder is shared across copies */
                mTrackerHolder
        );
    }

    @Override
    public ExecutionContext.Builder toBuilder() {
        return new SingleTrackerBuilder(mTrackerHolder, mExecContext.toBuilder());
    }

    private static final class SingleTrackerBuilder extends DelegatingExecutionContext.DelegatingBuilder {

        private final MutableObject<MemoryMetricCollector> mTrackerHolder;

        SingleTrackerBuilder(MutableObject<MemoryMetricCollector> trackerHolder, ExecutionContext.Builder builder) {
            super(builder);
            mTrackerHolder = trackerHolder;
        }

        /**
         * The built context takes the holder captured at toBuilder time, so it shares that tracker
         * as well.
         */
        @Override
        public SingleTrackerExecutionContext build() {
            // pass the tracker holder so it is shared across all copies
            return new SingleTrackerExecutionContext(super.build(), mTrackerHolder);
        }
    }
}
