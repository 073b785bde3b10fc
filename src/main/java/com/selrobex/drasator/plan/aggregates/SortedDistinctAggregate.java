/*
 * Sends a solution on to the wrapped aggregate only when its value id differs from the one before,
 * so on input sorted by the aggregated variable each value counts once. The last id seen is the
 * only state, and reset clears it along with the wrapped aggregate.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * An aggregate over the distinct values of its variable when the solutions come sorted by that variable: a value
 * reaches the wrapped aggregate only when it differs from the previous one.
 */
public final class SortedDistinctAggregate extends DelegatingAggregate {

    /**
     * Marks that no value has been seen since construction or the last reset.
     */
    private static final long NONE = Long.MIN_VALUE;

    private long mLastValue = NONE;

    public SortedDistinctAggregate(final Aggregate theAggregate) {
        super(theAggregate);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        final long aValue = computeAggregateValueID(theValueSolution);
        // Example: ids 5, 5, 7 reach the wrapped aggregate for the first and third solutions only.
        if (aValue != mLastValue) {
            mLastValue = aValue;
            return mAggregate.evaluate(theValueSolution);
        }
        // A repeated value gives null and leaves the wrapped aggregate untouched.
        return null;
    }

    @Override
    public SortedDistinctAggregate copy() {
        return new SortedDistinctAggregate(mAggregate.copy());
    }

    @Override
    public void reset() {
        mLastValue = NONE;
        mAggregate.reset();
    }
}
