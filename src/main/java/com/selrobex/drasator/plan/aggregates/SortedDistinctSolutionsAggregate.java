/*
 * Removes duplicate solutions before the wrapped aggregate sees them, relying on input sorted by
 * the sort key, so the filter only holds solutions that share the current sort value. The filter
 * is made from the factory on the first evaluate, emptied when the sort value changes and on
 * reset, and disposed on close. Copies share the sort key and factory but get a filter of their
 * own.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilter;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * An aggregate over the distinct solutions of its arguments when the solutions come sorted by one variable: equal
 * solutions have the same value of that variable, so the filter of the solutions seen is emptied whenever that value
 * changes.
 */
public final class SortedDistinctSolutionsAggregate extends DelegatingAggregate {

    private static final long NONE = Long.MIN_VALUE;

    /**
     * Index of the variable whose value id orders the input.
     */
    private final int mSortKey;

    private final DistinctSolutionsFilterFactory mFilterFactory;

    /**
     * Stays null until the first evaluate, which is why reset and close check for null.
     */
    private DistinctSolutionsFilter mFilter = null;

    private long mLastSortValue = NONE;

    public SortedDistinctSolutionsAggregate(final Aggregate theAggregate, final int theSortKey, final DistinctSolutionsFilterFactory theFilterFactory) {
        super(theAggregate);
        mSortKey = theSortKey;
        mFilterFactory = theFilterFactory;
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        if (mFilter == null) {
            mFilter = mFilterFactory.create();
        }

        final long aSortValue = theValueSolution.getIndex(mSortKey);
        // Example: sort values 3, 3, 4 empty the filter before the first and the third solution,
        // so a solution with 4 is never compared with those of 3.
        if (aSortValue != mLastSortValue) {
            mLastSortValue = aSortValue;
            mFilter.reset();
        }

        // Only the first appearance of the bindings since the last change of sort value reaches
        // the wrapped aggregate; duplicates give null.
        if (mFilter.addIfAbsent(theValueSolution.getBindings())) {
            return mAggregate.evaluate(theValueSolution);
        }
        return null;
    }

    @Override
    public SortedDistinctSolutionsAggregate copy() {
        // The copy starts with no filter and NONE as its last sort value, and makes its own filter
        // on first use.
        return new SortedDistinctSolutionsAggregate(mAggregate.copy(), mSortKey, mFilterFactory);
    }

    @Override
    public void reset() {
        mLastSortValue = NONE;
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
