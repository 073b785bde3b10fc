/*
 * Lists each class in local data with the number of rdf:type statements naming it. getFrequencies
 * scans the PO_NOC index for entries with the rdf:type predicate and reads a class id from each.
 * The count comes from getFrequency, which loads the rdf:type property statistics on first use and
 * caches them in a field. Each count is added to the mapping dictionary as a literal, so the
 * solution binds its id.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

class StatisticsClassFrequencyQuery implements TermFrequencyProvider {

    /**
     * Filled on the first getFrequency call and reused afterwards, even when a later call passes a
     * different context.
     */
    private SinglePropertyStatistics mRDFTypeStats = null;

    @Override
    public Stream<Solution> getFrequencies(final int theClassVar, final int theFrequencyVar, final ExecutionContext theContext) {
        // One Solution is mutated and returned for every element, so a consumer must copy it
        // before advancing the stream.
        Solution aSoln = theContext.getSolutionFactory()
                .variables(ImmutableSet.of(theClassVar, theFrequencyVar))
                .newSolution();

        MappingDictionary aMappings = theContext.getMappings();

        // The transformer matching the PO_NOC order decodes index entries; getY yields the value
        // used as the class id.
        BinaryTransformer aTransformer = BinaryTransformers.getTransformer(IndexOrder.PO_NOC);

        // Index counts are not requested because frequencies come from statistics; the scan is
        // restricted to the rdf:type predicate id and to local contexts.
        CloseableIterator<Solution> aClassCounts = CloseableIterator.map(IteratorBuilder.create(theContext.getReader(), IndexOrder.PO_NOC, IteratorBuilder.CountsRequired.No, theContext.getMonitor())
                                                                                 .first(aMappings.getID(RDF.TYPE))
                                                                                 .contexts(QuadContexts.LOCAL)
                                                                                 .iterator(),
                                                                         (BinaryCount theCount) -> {
                                                                             long aClassID = aTransformer.getY(theCount);
                                                                             aSoln.set(theClassVar, aClassID);
                                                                             aSoln.set(theFrequencyVar, aMappings.add(Values.literal(getFrequency(aClassID, theContext))));
                                                                             return aSoln;

                                                                         });

        return Streams.stream(aClassCounts);
    }

    @Override
    public long getFrequency(final long theClass, final ExecutionContext theContext) {

        if (mRDFTypeStats == null) {
            mRDFTypeStats = theContext.getReader().getStatistics()
                    .getPropertyStatistics()
                    .forProperty(theContext.getMappings().getID(RDF.TYPE));
        }

        // Returns the statistics' count for this class id as the object of rdf:type.
        return mRDFTypeStats.getObjectCount(theClass);
    }
}
