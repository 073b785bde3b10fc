/*
 * Presents two literal indexes as one: ranges are unioned in the first index's order, sizes and
 * estimates are summed, and the state is the worse of the two. flatten turns a tree of such
 * combinations into one index of the builder's type by dropping empty parts and merging the rest
 * pairwise through the builder.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.drasator.stark.Literal;

import java.util.Comparator;

/**
 * An implementation of LiteralIndex which combines two other literal indexes.
 */
class CombinedLiteralIndex extends AbstractLiteralIndex {

    private final LiteralIndex mFirst;

    private final LiteralIndex mSecond;

    private CombinedLiteralIndex(final LiteralIndex first, final LiteralIndex second) {
        // State is fixed at construction with DIRTY over STALE over CLEAN, so CLEAN with STALE
        // gives STALE and STALE with DIRTY gives DIRTY.
        super(combineState(first.getState(), second.getState()));

        mFirst = first;
        mSecond = second;
    }

    private static LiteralIndexState combineState(final LiteralIndexState state1, final LiteralIndexState state2) {
        if (state1 == LiteralIndexState.DIRTY || state2 == LiteralIndexState.DIRTY) {
            return LiteralIndexState.DIRTY;
        }
        else if (state1 == LiteralIndexState.STALE || state2 == LiteralIndexState.STALE) {
            return LiteralIndexState.STALE;
        }
        else {
            return LiteralIndexState.CLEAN;
        }
    }

    static CombinedLiteralIndex of(final LiteralIndex first, final LiteralIndex second) {
        return new CombinedLiteralIndex(first, second);
    }

    @Override
    public Comparator<LiteralEntry> getComparator() {
        // The union in range() orders both iterators with the first index's comparator, so the
        // second index must sort the same way.
        return mFirst.getComparator();
    }

    @Override
    public SkippingIterator<LiteralEntry> range(final Literal lb, final Literal ub) throws IndexException {
        return SkippingIterators.union(getComparator(), mFirst.range(lb, ub), mSecond.range(lb, ub));
    }

    @Override
    public Cardinality estimate(final Literal lb, final Literal ub) {
        Cardinality c1 = mFirst.estimate(lb, ub);
        Cardinality c2 = mSecond.estimate(lb, ub);
        // Counts are added without removing entries present in both, and the result takes the
        // lower accuracy of the two.
        return Cardinality.of(c1.value() + c2.value(), Accuracy.takeLessAccurate(c1.accuracy(), c2.accuracy()));
    }

    @Override
    public long size() {
        // Entries present in both indexes count twice.
        return mFirst.size() + mSecond.size();
    }

    /**
     * merges the two indexes, flattening if possible.
     */
    <I extends LiteralIndex> I flatten(final LiteralIndex.Builder<I> builder) throws IndexException {
        // Both sides are flattened first; a null side was empty, and if both are empty the result
        // is null.
        I firstFlat = flatten(mFirst, builder);
        I secondFlat = flatten(mSecond, builder);

        if (firstFlat == null) {
            return secondFlat;
        }
        else if (secondFlat == null) {
            return firstFlat;
        }

        return builder.merge(firstFlat, secondFlat, ProgressMonitor.silent());
    }

    private <I extends LiteralIndex> I flatten(final LiteralIndex index, final LiteralIndex.Builder<I> builder) throws IndexException {
        if (index.size() == 0) {
            return null;
        }
        else if (index instanceof CombinedLiteralIndex) {
            return ((CombinedLiteralIndex) index).flatten(builder);
        }
        else {
            // A non-empty leaf is returned as the builder's index type without conversion.
            return (I) index;
        }
    }

    @Override
    public void close() throws Exception {
        AutoCloser.close(mFirst, mSecond);
    }

    /**
     * Create an empty combined literal index
     */
    static CombinedLiteralIndex empty(final Comparator<LiteralEntry> comparator) {
        // Both parts are empty, so calling flatten on it returns null.
        return new CombinedLiteralIndex(LiteralIndex.empty(comparator), LiteralIndex.empty(comparator));
    }
}
