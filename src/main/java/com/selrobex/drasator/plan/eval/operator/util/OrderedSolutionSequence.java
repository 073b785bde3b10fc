/*
 * Holds solutions sorted by ORDER BY. The builder wraps each added solution with its sort-key
 * cache, sorts the list once in build, and hands that same list to the sequence. The sequence then
 * exposes the underlying solutions in sorted order. Closing either one does nothing, because they
 * hold only an in-memory list.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.eval.operator.IterableSolutionSequenceBuilder;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

public final class OrderedSolutionSequence implements SolutionSequence {
    private final List<OrderableSolution> mSolutions;

    public OrderedSolutionSequence(List<OrderableSolution> theSolutions) {
        // The list is stored as given, so the builder and the sequence it builds share one list.
        mSolutions =theSolutions;
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        // Each call returns a fresh iterator that unwraps the solutions in list order.
        return CloseableIterator.toCloseable(mSolutions.stream().map(OrderableSolution::solution).iterator());
    }

    @Override
    public boolean isEmpty() {
        return mSolutions.isEmpty();
    }

    @Override
    public long size() {
        return mSolutions.size();
    }

    @Override
    public void close() throws OperatorException {
        // NO-OP
    }
    
    public static IterableSolutionSequenceBuilder builder(MappingDictionary theMappings, List<OrderBy> theOrdering) {
        return new OrderableSolutionSequenceBuilder(theMappings, theOrdering);
    }

    public static final class OrderableSolutionSequenceBuilder implements IterableSolutionSequenceBuilder {

        private final MappingDictionary mDictionary;
        private final List<OrderBy> mOrdering;
        private final Function<Solution, OrderableSolution> mTransformer;
        private final List<OrderableSolution> mList = Lists.newArrayList();

        public OrderableSolutionSequenceBuilder(MappingDictionary theMappings, List<OrderBy> theOrdering) {
            mDictionary = theMappings;
            mOrdering = theOrdering;
            mTransformer = OrderableSolution.transform(theOrdering);
        }
        @Override
        public Iterator<Solution> iterator() {
            // Before build this yields insertion order; after build it yields sorted order,
            // because the same list is sorted in place.
            return Iterators.transform(mList.iterator(), OrderableSolution::solution);
        }

        @Override
        public long size() {
            return mList.size();
        }

        @Override
        public boolean add(Solution theSolution) throws OperatorException {
            // Each wrapper starts with an empty cache sized to the ordering.
            return mList.add(mTransformer.apply(theSolution));
        }

        @Override
        public SolutionSequence build() throws OperatorException {
            // The sort runs in place on an ArrayList, which is stable, so solutions that tie keep
            // their insertion order. Sort keys are evaluated lazily during comparisons and cached
            // on each wrapper.
            mList.sort(new OrderableSolutionComparator(mDictionary, mOrdering));
            return new OrderedSolutionSequence(mList);
        }

        @Override
        public void close() throws OperatorException {
            // NO-OP
        }
    }
}
