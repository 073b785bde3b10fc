/*
 * Wraps a solution table of aggregated solutions so that each aggregate result is finalized
 * against a mapping dictionary only when its row is read, not when the table is built. The lazy
 * view sends lookup, compatibleWith and iterator through finalizingIterator. Calls to contains,
 * isEmpty and size go straight to the base table and finalize nothing. Each row that is read is
 * cast to AggregatedSolution and finalized in place before it is returned. Closing the view closes
 * the base table and then runs the caller's close hook.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.AggregatedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import java.util.Iterator;

/**
 * A solution table where the solutions are aggregates. This extension of the solution table allow for a lazy finalization
 * of the aggregates.
 */
interface AggregateSolutionTable extends SolutionTable {

    /**
     * Creates an aggregates table for a given table
     * @param theTable the table holding the aggregated solutions
     * @param theMappings the dictionary used to finalize the aggregates
     * @param theOnClose run after the table is closed
     * @return the table which finalizes the aggregates as they are read
     */
    static AggregateSolutionTable lazy(final SolutionTable theTable,
                                       final MappingDictionary theMappings,
                                       final Runnable theOnClose) {
        return new AggregateSolutionTable() {
            @Override
            public CloseableIterator<Solution> lookup(final Solution theSoln) throws OperatorException {
                // Every row the base table yields must be an AggregatedSolution, or the cast in
                // finalizeAggregates throws ClassCastException during iteration.
                return finalizingIterator(theTable.lookup(theSoln), theMappings);
            }

            @Override
            public CloseableIterator<Solution> compatibleWith(final Solution theSoln) throws OperatorException {
                return finalizingIterator(theTable.compatibleWith(theSoln), theMappings);
            }

            @Override
            public CloseableIterator<Solution> iterator() {
                return finalizingIterator(theTable.iterator(), theMappings);
            }

            @Override
            public boolean contains(final Solution theSolution) throws OperatorException {
                // Membership is checked against the base table with the solution exactly as given;
                // no finalization happens on this path.
                return theTable.contains(theSolution);
            }

            @Override
            public boolean isEmpty() {
                return theTable.isEmpty();
            }

            @Override
            public long size() {
                return theTable.size();
            }

            @Override
            public void close() throws OperatorException {
                // The finally block runs the close hook even when closing the base table throws;
                // that exception still propagates after the hook has run.
                try {
                    theTable.close();
                } finally {
                    theOnClose.run();
                }

            }
        };
    }

    /**
     * The iterator is registered with Disposables when it is created and released when it is
     * closed. The base is closed only if it is itself a CloseableIterator; a plain iterator is
     * simply dropped.
     */
    static CloseableIterator<Solution> finalizingIterator(final Iterator<Solution> theBase, final MappingDictionary theMappings) {
        return Disposables.markCreated(new CloseableIterator<Solution>() {

            @Override
            public void close() throws RuntimeException {
                Disposables.markReleased(this);
                if (theBase instanceof CloseableIterator) {
                    ((CloseableIterator) theBase).close();
                }
            }

            @Override
            public boolean hasNext() {
                return theBase.hasNext();
            }

            @Override
            public Solution next() {
                // Finalization happens on every next() call, so a row is finalized again each time
                // the table is iterated or looked up.
                return finalizeAggregates(theBase.next(), theMappings);
            }
        });
    }

    static Solution finalizeAggregates(final Solution theSolution, final MappingDictionary theMappings) {
        // The row is finalized in place and the same object is returned, not a finalized copy.
        final AggregatedSolution aNext = (AggregatedSolution) theSolution;
        aNext.finalizeAggregates(theMappings);
        return aNext;
    }

    /**
     * Combines the table builder with the aggregated-sequence builder, so one object accepts
     * aggregating inserts and builds the lazy table.
     */
    interface AggregateSolutionTableBuilder extends SolutionTableBuilder, AggregatedSolutionSequence.AggregatedBuilder {
        @Override
        AggregateSolutionTable build() throws OperatorException;
    }
}
