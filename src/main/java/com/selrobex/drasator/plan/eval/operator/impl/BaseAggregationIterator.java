/*
 * Shared state for aggregation iterators: the aggregates, the variable each result goes to, the
 * group-by variables, a dictionary and one output solution reused for every group. The constructor
 * splits the aggregate-to-variable map into two arrays in the map's iteration order, so index i of
 * mAggregates pairs with index i of mTargetVars. It builds the output solution from a factory
 * limited to the group-by and target variables. Subclasses supply computeNext.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;

abstract class BaseAggregationIterator extends AbstractIterator<Solution> implements CloseableIterator<Solution> {

    /**
     * The logger is named after AggregatingIterator and shared by all subclasses.
     */
    protected static final Logger LOGGER = LoggerFactory.getLogger(AggregatingIterator.class);

    final int[] mGroupByVars;

    final int[] mTargetVars;

    final Aggregate[] mAggregates;

    protected final MappingDictionary mDictionary;

    protected final ValueSolution mValueSolution;

    final Solution mAggregatedSolution;

    BaseAggregationIterator(final SolutionFactory<?> theFactory,
                            final ObjectIntMap<Aggregate> theAggregates,
                            final int[] theGroupByVars, final MappingDictionary theDictionary) {
        mAggregates = new Aggregate[theAggregates.size()];
        mGroupByVars = theGroupByVars;
        mDictionary = theDictionary;
        // It starts with no solution; AggregatingIterator sets one before each evaluation.
        mValueSolution = new ValueSolution(null, mDictionary);
        mAggregatedSolution = getFactory(theFactory, theGroupByVars, theAggregates).newSolution();
        mTargetVars = new int[theAggregates.size()];

        int i = 0;
        for (ObjectIntCursor<Aggregate> c : theAggregates) {
            mAggregates[i] = c.key;
            mTargetVars[i] = c.value;
            i++;
        }
    }

    private SolutionFactory<?> getFactory(final SolutionFactory<?> theSolutionFactory,
                                          final int[] theGroupVars,
                                          final ObjectIntMap<Aggregate> theAggregates) {
        // The set drops duplicates, so a variable that is both grouped and a target appears once.
        final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        for (int aVar : theGroupVars) {
            aBuilder.add(aVar);
        }

        for (IntCursor aCursor : theAggregates.values()) {
            aBuilder.add(aCursor.value);
        }

        return theSolutionFactory.variables(aBuilder.build());
    }

    @Override
    protected abstract Solution computeNext();

}
