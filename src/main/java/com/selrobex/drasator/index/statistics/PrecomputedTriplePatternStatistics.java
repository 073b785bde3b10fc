/*
 * Estimates triple pattern cardinality from the reader's property statistics, scaling the result
 * by the requested named graphs' share of the data when the pattern is not known to cover them.
 * Its only state is the context statistics: write, read and sizeInBytes delegate to it, and
 * updateContextStatistics swaps it. estimate picks a case from which of subject, predicate and
 * object are constants. The helpers supply the property-based estimate, the object-based estimate
 * and the single context.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableLong;

public class PrecomputedTriplePatternStatistics implements TriplePatternStatistics {

    private ContextStatistics mContextSizes;

    public PrecomputedTriplePatternStatistics(final ContextStatistics theContextSizes) {
        mContextSizes = theContextSizes;
    }

    
    @Override
    public void write(final ByteWriter theWriter) throws IOException {
        mContextSizes.write(theWriter);
    }

    
    @Override
    public void read(final ByteReader theReader) throws IOException {
        mContextSizes.read(theReader);
    }

    
    @Override
    public int sizeInBytes() {
        return mContextSizes.sizeInBytes();
    }

    
    @Override
    public TriplePatternStatistics updateContextStatistics(final ContextStatistics theStatistics) {
        mContextSizes = theStatistics;
        return this;
    }

    
    @Override
    public ContextStatistics getContextStatistics() {
        return mContextSizes;
    }

    
    @Override
    public Cardinality estimate(final IndexReader theReader,
                                final QueryTerm theSubject,
                                final QueryTerm thePredicate,
                                final QueryTerm theObject,
                                final QuadContexts theNamedGraphs,
                                final CancelCheck theCheck) {

        // Cardinality.round is applied to the estimate only when the object is a constant.
        final boolean aRound = theObject.isConstant();

        if (thePredicate.isConstant()) {
            double aEstimation;
            // With a variable subject, the estimate is the property's object count for a constant
            // object, or its size otherwise. With a constant subject, it is the property's average
            // out-degree.
            if (theSubject.isVariable()) {
                aEstimation = propertyBasedEstimation(theReader, thePredicate, theObject);
            } else {
                aEstimation = theReader.getStatistics()
                                       .getPropertyStatistics()
                                       .forProperty(thePredicate.getIndex())
                                       .getAverageOutDegree();
            }

            // if all requested contexts are covered, the property based estimation is used as is
            final long aSingleGraph = getSingleContext(theReader);
            // The estimate is kept unscaled in three cases: all graphs are requested, the
            // requested graphs include the single context, or all named graphs are requested and
            // the single context is a non-negative id.
            if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs.included) ||
                    ArrayUtils.contains(theNamedGraphs.included, aSingleGraph) ||
                    (Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs.included) && aSingleGraph > -1)) {
                return Cardinality.of(roundIfNeeded(aEstimation, aRound, theReader), Accuracy.MOSTLY_ACCURATE);
            }

            // otherwise we adjust the estimation using the ratio between the size of the data from
            // the requested contexts and the size of the whole data as a cardinality correction coefficient
            long aTotalSize = theReader.estimatedSize();
            final Cardinality aActiveGraphCardinality = CardinalityEstimations.getContextCardinality(theReader, mContextSizes, theNamedGraphs, theCheck);
            // An estimate of 200 with 500 triples in the active graphs and 1000 in total scales to
            // 100. A non-positive total gives 0.0, which then falls into the minimum branch below.
            final double aAdjusted = aTotalSize <= 0 ?
                                     0.0 :
                                     Cardinality.round(aEstimation * aActiveGraphCardinality.value() / aTotalSize, theReader.estimatedSize());
            // An adjusted value below 1 is replaced by the smaller of the raw estimate and the
            // active graph size, rounded only for a constant object.
            return Cardinality.of(aAdjusted < 1? roundIfNeeded(Math.min(aEstimation, aActiveGraphCardinality.value()), aRound, theReader) : aAdjusted,
                                  Accuracy.takeLessAccurate(Accuracy.MOSTLY_ACCURATE, aActiveGraphCardinality.accuracy()));
        } else if (theSubject.isConstant()) {
            if (theObject.isConstant()) {
                // With subject and object constant and the predicate variable, exactly one
                // matching triple is assumed.
                return Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
            } else {
                return CardinalityEstimations.getApproximateUnaryCardinality(theReader,
                                                                             IndexOrder.SPOC,
                                                                             theSubject.getIndex(),
                                                                             theNamedGraphs,
                                                                             theCheck);
            }
        } else if (theObject.isConstant()) {
            return getApproximateObjectCardinality(theReader, theObject.getIndex(), theNamedGraphs, theCheck);
        }

        // With all three terms variable, the estimate is the size of the requested graphs.
        return CardinalityEstimations.getContextCardinality(theReader, mContextSizes, theNamedGraphs, theCheck);
    }

    private double roundIfNeeded(double estimation, final boolean needRounding, final IndexReader reader) {
        return needRounding ? Cardinality.round(estimation, reader.estimatedSize()) : estimation;
    }


    private Cardinality getApproximateObjectCardinality(final IndexReader reader, final long object, final QuadContexts graphs, CancelCheck theCheck) {
        PropertyStatistics ps = reader.getStatistics().getPropertyStatistics();
        MutableLong result = new MutableLong(0);
        // Sums the raw counts of this object across every property's statistics.
        ps.forEach((entry) -> result.add(entry.getValue().getRawObjectCount(object)));

        // Scaling applies only for a restricted graph set and a sum of at least 10. A sum of 40
        // with 250 of 1000 triples in the requested graphs gives 10, and the result is never below
        // 1.0.
        if (!Arrays.equals(ID.ALL_GRAPHS, graphs.included) && result.longValue() >= 10L) {
            Cardinality graphsCardinality = CardinalityEstimations.getContextCardinality(reader, mContextSizes, graphs, theCheck);

            return Cardinality.of(
                    Math.max(1.0, Cardinality.round(result.longValue() * graphsCardinality.value() / reader.estimatedSize(), reader.estimatedSize())),
                    Accuracy.takeLessAccurate(graphsCardinality.accuracy(), Accuracy.POSSIBLY_OFF)
            );
        }
        return Cardinality.of(Cardinality.round(result.longValue(), reader.estimatedSize()), Accuracy.PROBABLY_ACCURATE);
    }

    private long getSingleContext(final IndexReader theReader) {
        final long aGraph = theReader.getSingleContext();
        // A value of -2 from the reader defers to the context statistics, where -2 likewise
        // denotes statistics about all graphs.
        if (aGraph != -2L) {
            return aGraph;
        }
        return mContextSizes.getSingleContext();
    }

    private long propertyBasedEstimation(final IndexReader theReader, final QueryTerm thePredicate, final QueryTerm theObject) {
        final SinglePropertyStatistics aPropertyStats = theReader.getStatistics()
                                                                 .getPropertyStatistics()
                                                                 .forProperty(thePredicate.getIndex());
        if (theObject.isConstant()) {
            return aPropertyStats.getObjectCount(theObject.getIndex());
        } else {
            return aPropertyStats.getSize();
        }
    }
}
