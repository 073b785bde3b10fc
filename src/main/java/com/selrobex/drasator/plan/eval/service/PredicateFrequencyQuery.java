/*
 * Answers predicate-frequency requests over one scan node: the constructor hands the
 * predicate-frequency vocabulary term and the scan to the parent query, and explain prints the
 * term and frequency variable. At execution time createFrequencyProvider inspects the reader's
 * index orders and picks either an exact provider or a statistics-based estimate. toBuilder
 * returns a builder that rebuilds a new query from its body and rejects any body that is not a
 * ScanNode.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.util.QueryTermRenderer;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Represents a query for the frequency of a predicate
 *
 */
class PredicateFrequencyQuery extends TermFrequencyServiceQuery {

    /**
     * Create a predicate frequency query that works over <code>theFrequencyScan</code>
     *
     * @param theFrequencyScan
     */
    PredicateFrequencyQuery(ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.PREDICATE_FREQUENCY, theFrequencyScan);
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.plan.eval.service.ServiceQuery#explain(com.selrobex.drasator.plan.PlanVarInfo, com.selrobex.drasator.plan.util.QueryTermRenderer)
     */
    @Override
    public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        return "PredicateFrequency(" + renderer.render(mTerm) + " " + renderer.render(mFrequencyVar) + ")";
    }

    /* (non-Javadoc)
     * @see com.selrobex.drasator.plan.eval.service.TermFrequencyServiceQuery#createFrequencyProvider(com.selrobex.drasator.plan.eval.ExecutionContext)
     */
    @Override
    TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext) {
        IndexReader aReader = theContext.getReader();
        // Exact counts need a PC order, or a P order when the context index reports a single
        // context for this execution context; any other index layout takes the statistics branch.
        if (aReader.getOrders().contains(IndexOrder.PC)
            || (aReader.getContextIndex().hasSingleContext(theContext) && aReader.getOrders().contains(IndexOrder.P)) ) {
            return new ExactPredicateFrequencyQuery();
        } else {
            // Without a suitable index, fall back to an estimate from the statistics.
            return new StatisticsPredicateFrequencyQuery();
        }
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The builder is seeded through its own overridden body method, so the ScanNode check
        // covers the initial body as well as any later replacement.
        return new PlanNodeBodyServiceQueryBuilder() {

            @Override
            public PlanNodeBodyServiceQuery build() {
                // This cast holds because every body passed through body() was checked by
                // checkArgument, which throws IllegalArgumentException otherwise.
                return new PredicateFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                Preconditions.checkArgument(body instanceof ScanNode);
                return super.body(body);
            }
        }.body(body());
    }
}
