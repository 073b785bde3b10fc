/*
 * Lists each graph in local data with an estimated triple count. getFrequencies walks the context
 * index, binding each context id, and asks getFrequency for its size. getFrequency runs the
 * triple-pattern statistics estimator on a pattern of three distinct variables restricted to that
 * single graph. Estimates are added to the mapping dictionary as literals, so solutions carry ids.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.TriplePatternStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.Values;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class StatisticsGraphFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(final int theGraphVar, final int theFrequencyVar, final ExecutionContext theContext) {
        // The same Solution is overwritten and returned for each graph, so callers must copy it
        // before advancing.
        Solution aSoln = theContext.getSolutionFactory()
                .variables(ImmutableSet.of(theGraphVar, theFrequencyVar))
                .newSolution();

        MappingDictionary aMappings = theContext.getMappings();

        IndexReader aReader = theContext.getReader();

        // Iterating IndexOrder.C yields one ContextCount per context; its context id is bound
        // directly, without dictionary lookup.
        CloseableIterator<Solution> aGraphCounts = CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.C, IteratorBuilder.CountsRequired.No, theContext.getMonitor())
                                                                                 .contexts(QuadContexts.LOCAL)
                                                                                 .iterator(),
                                                                         (ContextCount theCount) -> {
                                                                             aSoln.set(theGraphVar, theCount.getContext());
                                                                             aSoln.set(theFrequencyVar, aMappings.add(Values.literal(getFrequency(theCount.getContext(), theContext))));
                                                                             return aSoln;
                                                                         });

        return Streams.stream(aGraphCounts);
    }

    @Override
    public long getFrequency(final long theGraphVar, final ExecutionContext theContext) {

        // Statistics are fetched again on every call, once per graph when called from
        // getFrequencies.
        TriplePatternStatistics aTriplePatternStatistics = theContext.getReader().getStatistics().getTriplePatternStatistics();
        // unbound subject, predicate and object variables within the given graph
        return (long) aTriplePatternStatistics.estimate(theContext.getReader(),
                                                        Expressions.variable(1),
                                                        Expressions.variable(2),
                                                        Expressions.variable(3),
                                                        QuadContexts.of(theGraphVar),
                                                        theContext).value();
    }
}
