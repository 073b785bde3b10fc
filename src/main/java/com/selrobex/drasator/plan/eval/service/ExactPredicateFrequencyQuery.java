/*
 * Answers predicate-frequency lookups with exact per-predicate statement counts, read from the
 * P_NOC index order and limited to local contexts. getFrequencies streams every counted predicate
 * as a solution that binds the predicate id and the count, with the count interned as a literal in
 * the mapping dictionary. getFrequency seeks to a single predicate and returns its raw count, or 0
 * when the iterator is empty.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Values;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A predicate frequency query provider which uses an exact count of the number of statements for a predicate.
 */
class ExactPredicateFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int thePredicateVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution over the two variables is created here and reused for every count, so each
        // element of the returned stream is the same instance overwritten in place, and a caller
        // keeping an earlier element sees it change.
        Solution aSoln = theContext.getSolutionFactory()
                                   .variables(ImmutableSet.of(thePredicateVar, theFrequencyVar))
                                   .newSolution();

        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();

        // The count iterator is lazy: nothing is read from the index until the stream is consumed.
        CloseableIterator<Solution> aPredicateCounts =
                CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.P_NOC, theContext.getMonitor())
                                                     .contexts(QuadContexts.LOCAL)
                                                     .iterator(),
                                      (UnaryCount theCount) -> {
                                          aSoln.set(thePredicateVar, theCount.getX());
                                          // Solutions bind dictionary ids, so the numeric count is
                                          // wrapped as a literal and added to the mappings, and
                                          // the id that comes back is bound.
                                          aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
                                          return aSoln;
                                  });

        return Streams.stream(aPredicateCounts);
    }

    @Override
    public long getFrequency(long thePredicate, ExecutionContext theContext) {

        IndexReader aReader = theContext.getReader();

            // find the count over the index
            try (SkippingIterator<UnaryCount> aPredicateCounts = IteratorBuilder.create(aReader, IndexOrder.P_NOC, theContext.getMonitor())
                                                                                .first(thePredicate)
                                                                                .contexts(QuadContexts.LOCAL)
                                                                                .iterator()) {
                // first(thePredicate) positions the scan at the requested predicate, and its first
                // entry is taken as that predicate's count. Try-with-resources closes the iterator
                // on both the found and the zero path.
                if (aPredicateCounts.hasNext()) {
                    UnaryCount aCount = aPredicateCounts.next();
                    return aCount.getCount();
                }
                else {
                    // No entry means the frequency is reported as 0 instead of failing.
                    return 0;
                }
            }
    }
}
