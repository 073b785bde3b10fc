/*
 * Wraps another aggregate so that each distinct value id is passed on to it only once. The filter
 * is created lazily from the factory and belongs to this instance: reset clears it, close disposes
 * of it, and copy builds a new instance with no filter and a copy of the wrapped aggregate.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * An aggregate over the distinct values of its variable: a value reaches the wrapped aggregate only the first time it
 * is seen, which a filter of the value ids tells.
 */
public final class DistinctAggregate extends DelegatingAggregate {

    private final DistinctLongsFilterFactory mFilterFactory;

    private DistinctLongsFilter mFilter = null;

    public DistinctAggregate(final Aggregate theAggregate, final DistinctLongsFilterFactory theFilterFactory) {
        super(theAggregate);
        mFilterFactory = theFilterFactory;
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        // the filter is created on the first solution
        if (mFilter == null) {
            mFilter = mFilterFactory.create();
        }

        // Only a value seen for the first time reaches the wrapped aggregate; for example, ids 5,
        // 7, 5 feed it two solutions.
        if (mFilter.add(computeAggregateValueID(theValueSolution))) {
            return mAggregate.evaluate(theValueSolution);
        }
        // A repeated value leaves the wrapped aggregate's state untouched.
        return null;
    }

    @Override
    public DistinctAggregate copy() {
        return new DistinctAggregate(mAggregate.copy(), mFilterFactory);
    }

    @Override
    public void reset() {
        // The filter is still null if no solution was evaluated; otherwise it is cleared and kept
        // for reuse.
        if (mFilter != null) {
            mFilter.reset();
        }
        mAggregate.reset();
    }

    @Override
    public void close() {
        // Disposed of only if it was ever created.
        if (mFilter != null) {
            mFilter.dispose();
        }
        super.close();
    }
}
