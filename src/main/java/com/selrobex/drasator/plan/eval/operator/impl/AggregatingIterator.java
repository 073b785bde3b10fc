/*
 * Aggregates a stream of solutions that arrives already split into groups, where one separator
 * object, compared by identity, marks the end of each group. Each computeNext call wraps the
 * shared input in a GroupIterator that stops at the next separator. It copies the group-by
 * variables from the group's first solution, feeds every solution of the group to each aggregate
 * and writes the results into the reused output solution. Reading a group also reads its
 * separator, so the next call starts at the following group.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Iterator;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.PeekingIterator;

public class AggregatingIterator extends BaseAggregationIterator {

    private final Solution mSeparator;

    private final CloseableIterator<Solution> mGroupedSolutions;

    public AggregatingIterator(final CloseableIterator<Solution> theGroupedSolutions,
                               final Solution theSeparator,
                               final SolutionFactory<?> theFactory,
                               final ObjectIntMap<Aggregate> theAggregates,
                               final int[] theGroupByVars, MappingDictionary theDictionary) {
        super(theFactory, theAggregates, theGroupByVars, theDictionary);

        mSeparator = theSeparator;
        mGroupedSolutions = theGroupedSolutions;
    }

    @Override
    protected Solution computeNext() {
        if (mGroupedSolutions.hasNext()) {
            PeekingIterator<Solution> aGroupIterator = new GroupIterator();

            // peek does not advance, so the first solution is still aggregated below; it throws
            // when the separator comes first, so each group must hold at least one solution.
            Solution aFirstInGroup = aGroupIterator.peek();

            for (int aVar : mGroupByVars) {
                mAggregatedSolution.set(aVar, aFirstInGroup.get(aVar));
            }

            aggregateGroup(aGroupIterator);

            return mAggregatedSolution;
        }
        else {
            return endOfData();
        }
    }

    private void resetAggregates() {
        for (Aggregate aAgg : mAggregates) {
            aAgg.reset();
        }
    }

    private void aggregateGroup(final Iterator<Solution> theGroup) {
        // Aggregates keep state between groups, so they are reset before each group.
        resetAggregates();

        LOGGER.trace("Aggregating group");

        while (theGroup.hasNext()) {
            Solution aSolution = theGroup.next();
            LOGGER.trace("Aggregating group: next solution {}", aSolution);

            // The one ValueSolution is pointed at each solution in turn so the aggregates read
            // values through the dictionary.
            mValueSolution.set(aSolution, mDictionary);

            for (Aggregate aAgg : mAggregates) {
                aAgg.evaluate(mValueSolution);
            }
        }

        for (int i = 0; i < mAggregates.length; i++) {
            Aggregate aAgg = mAggregates[i];
            ValueOrError aAggValue = aAgg.get();
            // An aggregate error leaves the target variable set to null.
            mAggregatedSolution.setValue(mTargetVars[i], aAggValue.isError() ? null : aAggValue.value(), mDictionary);
        }

        LOGGER.trace("Aggregating group: output {}", mAggregatedSolution);
    }

    @Override
    public void close() {
        // Marks this iterator released before closing the underlying grouped input.
        Disposables.markReleased(this);

        mGroupedSolutions.close();
    }

    private class GroupIterator extends AbstractIterator<Solution> implements PeekingIterator<Solution> {
        @Override
        protected Solution computeNext() {
            if (mGroupedSolutions.hasNext()) {
                Solution aNext = mGroupedSolutions.next();
                // This is an identity check, so only the separator instance ends a group and an
                // equal solution does not.
                if (aNext == mSeparator) {
                    return endOfData();
                }
                else {
                    return aNext;
                }
            }
            else {
                return endOfData();
            }
        }
    }
}
