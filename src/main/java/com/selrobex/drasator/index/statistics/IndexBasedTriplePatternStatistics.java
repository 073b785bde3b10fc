package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.plan.QueryTerm;

import java.io.IOException;

/**
 * Estimate the cardinality of a SPC triple pattern based on the index of the triple store.
 *
 */
public class IndexBasedTriplePatternStatistics implements TriplePatternStatistics {

    /**
     * Empty constructor for reading
     */
    public IndexBasedTriplePatternStatistics() {
        // Do nothing.
    }

    /**
     * Nothing is persisted because every estimate is read from the index passed to estimate, so
     * write and read have no state to handle.
     */
    @Override
    public void write(final ByteWriter theWriter) throws IOException {
        // Do nothing
    }

    @Override
    public void read(final ByteReader theReader) throws IOException {
        // Do nothing.
    }

    /**
     * Context statistics also come from the index at query time, so the supplied statistics are
     * ignored and this instance is kept.
     */
    @Override
    public TriplePatternStatistics updateContextStatistics(final ContextStatistics theStatistics) {
        // Our statistics always delegate to the store, making this a no-op.
        return this;
    }

    @Override
    public ContextStatistics getContextStatistics() {
        // A new instance is returned on each call; it holds no state of its own to share.
        return new IndexBasedContextStatistics();
    }

    @Override
    public Cardinality estimate(final IndexReader theIndex,
                                final QueryTerm theSubject,
                                final QueryTerm thePredicate,
                                final QueryTerm theObject,
                                final QuadContexts theNamedGraphs,
                                final CancelCheck theCheck) {
        // Dispatches on which of subject, predicate and object are constants. Each branch first
        // tries an exact count from a matching index order and falls back to precomputed
        // statistics only when that count is null.
        if (theSubject.isConstant()) {
            if (thePredicate.isConstant()) {
                if (theObject.isConstant()) {
                    // A fully bound pattern is estimated as 1 without reading the index.
                    return Cardinality.of(1.0);
                }
                else {
                    Cardinality cardinality = getBinaryCardinality(theIndex, IndexOrder.SPC, theSubject.getIndex(), thePredicate.getIndex(), theNamedGraphs, theCheck);
                    // Fallback: the predicate's average out-degree, the typical number of objects
                    // per subject.
                    return cardinality != null ? cardinality : Cardinality.of(theIndex.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex()).getAverageOutDegree(), Accuracy.MOSTLY_ACCURATE);
                }
            }
            else if (theObject.isConstant()) {
                Cardinality cardinality = getBinaryCardinality(theIndex, IndexOrder.OSC, theObject.getIndex(), theSubject.getIndex(), theNamedGraphs, theCheck);
                // Without a usable index order, a bound subject and object are assumed to share
                // about one predicate.
                return cardinality != null ? cardinality : Cardinality.of(1.0, Accuracy.MOSTLY_ACCURATE);
            }
            else {
                Cardinality cardinality = getUnaryCardinality(theIndex, IndexOrder.SC, theSubject.getIndex(), theNamedGraphs, theCheck);
                // Without a usable SC order, an approximate count is read from the SPOC order
                // instead.
                return cardinality != null ? cardinality : CardinalityEstimations.getApproximateUnaryCardinality(theIndex, IndexOrder.SPOC, theSubject.getIndex(), theNamedGraphs, theCheck);
            }
        }
        else if (thePredicate.isConstant()) {
            if (theObject.isConstant()) {
                Cardinality cardinality = getBinaryCardinality(theIndex, IndexOrder.POC, thePredicate.getIndex(), theObject.getIndex(), theNamedGraphs, theCheck);
                // Fallback: the predicate's average in-degree, marked POSSIBLY_OFF because it can
                // be far from the count for this object.
                return cardinality != null ? cardinality : Cardinality.of(theIndex.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex()).getAverageInDegree(), Accuracy.POSSIBLY_OFF);
            }
            else {
                Cardinality cardinality = getUnaryCardinality(theIndex, IndexOrder.PC, thePredicate.getIndex(), theNamedGraphs, theCheck);
                if (cardinality != null) {
                    return cardinality;
                }

                final SinglePropertyStatistics aPropStats = theIndex.getStatistics().getPropertyStatistics().forProperty(thePredicate.getIndex());

                // Fallback: the predicate's total size from property statistics.
                return Cardinality.of(aPropStats.getSize(), Accuracy.MOSTLY_ACCURATE);
            }
        }
        else if (theObject.isConstant()) {
            Cardinality cardinality = getUnaryCardinality(theIndex, IndexOrder.OC, theObject.getIndex(), theNamedGraphs, theCheck);
            return cardinality != null ? cardinality : CardinalityEstimations.getApproximateUnaryCardinality(theIndex, IndexOrder.OSPC, theObject.getIndex(), theNamedGraphs, theCheck);
        }
        else {
            // No constants, so the estimate is the size of the selected contexts.
            return CardinalityEstimations.getContextCardinality(theIndex, null, theNamedGraphs, theCheck);
        }
    }

    /**
     * Get the precise cardinality for the given binary pattern, {@code first} is treat as the fixed value.
     *
     * @param theIndex  the index reader
     * @param theOrder  the index order to read
     * @param theFirst  the first binding
     * @param theSecond the second binding
     * @param theNamedGraphs the named graphs to constrain this on
     * @return the precise count of the pattern, or {@code null} if no suitable index order is available
     */
    private Cardinality getBinaryCardinality(final IndexReader theIndex,
                                             final IndexOrder theOrder, final long theFirst,
                                             final long theSecond,
                                             final QuadContexts theNamedGraphs, final CancelCheck theCheck) {
        // An empty graph set matches nothing, so 0 is returned without reading the index. Because
        // this is non-null, the caller skips its statistics fallback.
        if (theNamedGraphs.isEmpty()) {
            return Cardinality.of(0.0);
        }
        // Null here means no suitable order exists. It is passed up as null so the caller uses its
        // fallback.
        IndexOrder aOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

        if (aOrder == null) {
            return null;
        }

        // The iterator is closed by try-with-resources even if counting throws or is cancelled.
        try (SkippingIterator<BinaryCount> aCounts = IteratorBuilder.create(theIndex, aOrder, theCheck).first(theFirst).second(theSecond).contexts(theNamedGraphs).iterator()) {
            return CardinalityEstimations.getCardinality(theIndex, aCounts, theNamedGraphs);
        }
    }

    /**
     * Get the precise cardinality for the given unary pattern
     *
     * @param theOrder  the index order to read
     * @param theFirst  the constant id for the pattern
     * @param theNamedGraphs the named graphs to constrain this on
     * @return the precise count for the pattern, or {@code null} if no suitable index order is available
     */
    private Cardinality getUnaryCardinality(final IndexReader theIndex,
                                            final IndexOrder theOrder,
                                            final long theFirst,
                                            final QuadContexts theNamedGraphs,
                                            final CancelCheck theCheck) {
        // Same empty-graph rule as the binary case: exact 0, no index read.
        if (theNamedGraphs.isEmpty()) {
            return Cardinality.of(0.0);
        }
        IndexOrder aOrder = IndexOrders.selectOrder(theIndex, theOrder, true);

        if (aOrder == null) {
            return null;
        }

        try (SkippingIterator<UnaryCount> aCounts = IteratorBuilder.create(theIndex, aOrder, theCheck).first(theFirst).contexts(theNamedGraphs).iterator()) {
            return CardinalityEstimations.getCardinality(theIndex, aCounts, theNamedGraphs);
        }
    }
}
