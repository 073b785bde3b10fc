package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * Wraps some other aggregate and adds the solutions to this the other aggregate using {@link Aggregate#evaluate(ValueSolution)} depending on the behavior of the
 * specified filter.
 */
public final class DistinctSolutionsAggregate extends DelegatingAggregate {

    private final DistinctSolutionsFilterFactory mFilterFactory;

    private DistinctSolutionsFilter mFilter = null;

    public DistinctSolutionsAggregate(final Aggregate theAggregate, DistinctSolutionsFilterFactory filterFactory) {
        super(theAggregate);
        mFilterFactory = filterFactory;
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        // The filter is created lazily on the first solution. An aggregate that never sees a
        // solution allocates no filter, and reset and close skip it.
        if (mFilter == null) {
            mFilter = mFilterFactory.create();
        }
        // Only the first solution with a given set of bindings reaches the wrapped aggregate.
        // Repeats return null and leave it untouched.
        if (mFilter.addIfAbsent(theValueSolution.getBindings())) {
            return mAggregate.evaluate(theValueSolution);
        }
        return null;
    }

    @Override
    public DistinctSolutionsAggregate copy() {
        // The copy gets its own wrapped aggregate and a fresh filter, so the two never share the
        // set of seen bindings.
        return new DistinctSolutionsAggregate(mAggregate.copy(), mFilterFactory);
    }

    @Override
    public void reset() {
        // The filter is reset only once it exists, that is, after at least one solution arrived.
        // The wrapped aggregate is always reset, since a copy carries its running state.
        if (mFilter != null) {
            mFilter.reset();
        }
        mAggregate.reset();
    }

    @Override
    public void close() {
        if (mFilter != null) {
            mFilter.dispose();
        }
        super.close();
    }

}
