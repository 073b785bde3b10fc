/*
 * Lists every predicate in the property statistics with its size, reading only statistics and
 * never scanning an index. getFrequency returns that same size for one predicate id.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Values;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

class StatisticsPredicateFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(final int thePredicateVar, final int theFrequencyVar, final ExecutionContext theContext) {
        // The one Solution is overwritten for each predicate, so stream consumers must copy it
        // before taking the next element.
        Solution aSoln = theContext.getSolutionFactory()
                .variables(ImmutableSet.of(thePredicateVar, theFrequencyVar))
                .newSolution();

        MappingDictionary aMappings = theContext.getMappings();

        // Each entry's key is a predicate id; its size is added to the mapping dictionary as a
        // literal so the solution can bind its id.
        return Streams.stream(theContext.getReader().getStatistics().getPropertyStatistics())
                .map(entry -> {
                    aSoln.set(thePredicateVar, entry.getKey());
                    aSoln.set(theFrequencyVar, aMappings.add(Values.literal(entry.getValue().getSize())));
                        return aSoln;
                });


    }

    @Override
    public long getFrequency(final long thePredicate, final ExecutionContext theContext) {
        // Same statistic as getFrequencies, looked up for a single predicate id.
        SinglePropertyStatistics aPropStats = theContext.getReader().getStatistics().getPropertyStatistics().forProperty(thePredicate);
        return aPropStats.getSize();
    }
}
