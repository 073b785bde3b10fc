/*
 * Counts how many rdf:type triples each class has in the local contexts, reading the PO_NOC index
 * with the predicate fixed to rdf:type. getFrequencies streams one solution per class, with the
 * count stored as the dictionary ID of an integer literal. getFrequency looks up a single class
 * and returns 0 when the class has no entry.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A {@link TermFrequencyProvider} that provides the exact frequency of classes, counted over {@code rdf:type}.
 */
class ExactClassFrequencyQuery implements TermFrequencyProvider {

    @Override
    public Stream<Solution> getFrequencies(int theClassVar, int theFrequencyVar, ExecutionContext theContext) {
        // One solution object is reused, so each streamed element is the same instance rewritten
        // with the next class's values.
        Solution aSoln = theContext.getSolutionFactory().variables(
                ImmutableSet.of(theClassVar, theFrequencyVar)).newSolution();
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);
        CloseableIterator<Solution> aClassCounts =
                CloseableIterator.map(IteratorBuilder.create(aReader, IndexOrder.PO_NOC, theContext.getMonitor())
                        .first(aMappings.getID(RDF.TYPE))
                        .contexts(QuadContexts.LOCAL).iterator(), (BinaryCount theCount) -> {
            // The class is the value that aTransformer.getY returns for the PO_NOC layout.
            aSoln.set(theClassVar, aTransformer.getY(theCount));
            // mappings.add registers the count literal and yields the ID bound to the frequency
            // variable.
            aSoln.set(theFrequencyVar, aMappings.add(Values.literal(theCount.getCount())));
            return aSoln;
        });
        return Streams.stream(aClassCounts);
    }

    @Override
    public long getFrequency(long theClass, ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        MappingDictionary aMappings = aReader.getMappings();
        // Fixing the second position to the class narrows the scan to that class;
        // try-with-resources closes the iterator on return.
        try (SkippingIterator<BinaryCount> aClassCounts = IteratorBuilder.create(aReader, IndexOrder.PO_NOC, theContext.getMonitor())
                .first(aMappings.getID(RDF.TYPE)).second(theClass).contexts(QuadContexts.LOCAL).iterator()) {
            if (aClassCounts.hasNext()) {
                BinaryCount aCount = aClassCounts.next();
                return aCount.getCount();
            } else {
                return 0;
            }
        }
    }
}
