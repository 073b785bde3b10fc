/*
 * Counts the triples in each local graph using the context index C. getFrequencies streams one
 * solution per graph, with the count stored as the dictionary ID of an integer literal.
 * getFrequency restricts the contexts to the requested graph and returns 0 when that graph has no
 * entry.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Values;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A {@link TermFrequencyProvider} that provides the exact frequency of graphs.
 */
public class ExactGraphFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int theGraphVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is reused, so every streamed element is the same instance holding
        // the latest graph's values.
        Solution aSoln = theContext.getSolutionFactory().variables(
                ImmutableSet.of(theGraphVar, theFrequencyVar)).newSolution();
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();
        CloseableIterator<Solution> aGraphCounts =
                CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.C, theContext.getMonitor())
                        .contexts(QuadContexts.LOCAL).iterator(), (ContextCount theCount) -> {
            // The context is already an ID and is bound directly; only the count literal goes
            // through mappings.add.
            aSoln.set(theGraphVar, theCount.getContext());
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });
        return Streams.stream(aGraphCounts);
    }

    @Override
    public long getFrequency(long theGraph, ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        // Restricting the contexts to the one graph replaces a scan over all local contexts;
        // try-with-resources closes the iterator.
        try (SkippingIterator<ContextCount> aGraphCounts = IteratorBuilder.create(aReader, IndexOrder.C, theContext.getMonitor())
                .contexts(QuadContexts.of(theGraph)).iterator()) {
            if (aGraphCounts.hasNext()) {
                ContextCount aCount = aGraphCounts.next();
                return aCount.getCount();
            } else {
                return 0;
            }
        }
    }
}
