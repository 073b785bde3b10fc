/*
 * Expands each source solution into an iterator through the transformer and yields the solutions
 * of those iterators one after another, in source order. mCurr starts empty, so the first
 * computeNext pulls from the source. Each exhausted inner iterator is closed before the next one
 * is created, and close() closes both the current inner iterator and the source.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.function.Function;

import shadow.com.google.common.google.common.collect.AbstractIterator;

public class FlatMapSolutionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

    private final SolutionIterator<Solution> mSource;
    private final Function<Solution, SolutionIterator<Solution>> mTransformer;
    private SolutionIterator<Solution> mCurr;

    public FlatMapSolutionIterator(final SolutionIterator<Solution> theSource,
                                   final Function<Solution, SolutionIterator<Solution>> theTransformer) {
        mSource = theSource;
        mTransformer = theTransformer;
        mCurr = SolutionIterator.empty();
    }

    @Override
    public SortType getSortType() {
        return mSource.getSortType();
    }

    //this is here in order to override CloseableIterator
    @Override
    public void close() throws RuntimeException {
        // mCurr becomes null once the source is exhausted, so it is checked before closing.
        if (mCurr != null) {
            mCurr.close();
        }
        mSource.close();
    }

    @Override
    protected Solution computeNext() {
        // Loops past inner iterators that yield nothing. For example, if source A maps to no
        // solutions and B maps to two, A's iterator is closed and B's two solutions are returned.
        while (!mCurr.hasNext()) {
            mCurr.close();
            mCurr = nextIterator();
            if (mCurr == null) {
                return endOfData();
            }
        }
        return mCurr.next();
    }

    private SolutionIterator<Solution> nextIterator() {
        if (mSource.hasNext()) {
            return mTransformer.apply(mSource.next());
        }
        return null;
    }

}
