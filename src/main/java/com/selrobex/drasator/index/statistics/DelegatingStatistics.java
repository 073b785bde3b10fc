/*
 * Wraps another SelectivityStatistics and forwards every call to it, so a subclass can override
 * only some of them. acquire and tryAcquire hand back this wrapper, so callers keep going through
 * it. Reference counting, disposal and closing all act on the wrapped instance.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.PlanNode;

import java.io.IOException;

public class DelegatingStatistics implements SelectivityStatistics {

    /**
     * Receives every call forwarded by this wrapper.
     */
    private final SelectivityStatistics mStatistics;

    public DelegatingStatistics(final SelectivityStatistics theStatistics) {
        mStatistics = theStatistics;
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, final ConnectableConnection theConnection, final Options theOptions, final CancelCheck theCheck) {
        return mStatistics.getCardinality(theOperators, theConnection, theOptions, theCheck);
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, final ConnectableConnection theConnection, final CancelCheck theCheck) {
        return mStatistics.getCardinality(theOperators, theConnection, theCheck);
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        return mStatistics.getTriplePatternStatistics();
    }

    @Override
    public IndexSizeStatistics getIndexSizeStatistics() {
        return mStatistics.getIndexSizeStatistics();
    }

    @Override
    public PropertyStatistics getPropertyStatistics() {
        return mStatistics.getPropertyStatistics();
    }

    @Override
    public UpdateableEstimationCache getEstimationCache() {
        return mStatistics.getEstimationCache();
    }

    @Override
    public <T extends AutoDisposable> T acquire() {
        // The wrapped instance is acquired and this wrapper is passed back in its place.
        mStatistics.acquire();
        // This is an unchecked cast, so the caller's T must be a type this class can be assigned
        // to.
        return (T) this;
    }

    @Override
    public <T extends AutoDisposable> T tryAcquire() {
        // Returns null when the wrapped instance could not be acquired, and this wrapper
        // otherwise.
        return mStatistics.tryAcquire() == null ? null : (T) this;
    }

    @Override
    public void release() {
        mStatistics.release();
    }

    @Override
    public int getRefCount() {
        // The count belongs to the wrapped instance, so acquiring or releasing it directly also
        // changes this value.
        return mStatistics.getRefCount();
    }

    @Override
    public void dispose() {
        mStatistics.dispose();
    }

    @Override
    public void close() throws IOException {
        mStatistics.close();
    }
}
