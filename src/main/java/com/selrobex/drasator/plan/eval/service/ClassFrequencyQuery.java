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
 * A service query that returns the frequency of a class.
 */
class ClassFrequencyQuery extends TermFrequencyServiceQuery {

    ClassFrequencyQuery(ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.CLASS_FREQUENCY, theFrequencyScan);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        return "ClassFrequency(" + renderer.render(mTerm) + " " + renderer.render(mFrequencyVar) + ")";
    }

    /**
     * Chooses an exact, index based frequency provider when the indexes allow it, otherwise a
     * statistics based one.
     */
    @Override
    TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext) {
        final IndexReader aReader = theContext.getReader();
        // can only compute exact count from the index iff 1 context in index and has PO or a POC index
        if (aReader.getOrders().contains(IndexOrder.POC)
                || (aReader.getContextIndex().hasSingleContext(theContext.getMonitor())
                    && aReader.getOrders().contains(IndexOrder.PO))) {
            // A POC index alone is enough, whatever the number of contexts. PO is enough only with
            // a single context, and the context check runs only when POC is absent.
            return new ExactClassFrequencyQuery();
        }
        // Otherwise the frequency comes from statistics rather than an exact index count.
        return new StatisticsClassFrequencyQuery();
    }


    /**
     * Returns a {@link PlanNodeBodyServiceQueryBuilder} that builds a new instance of this query over the built body
     * of the constructed plan node. The body must be a {@link ScanNode}.
     */
    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        return new PlanNodeBodyServiceQueryBuilder() {

            @Override
            public PlanNodeBodyServiceQuery build() {
                // The cast relies on the ScanNode check in body() below. The builder starts with
                // this query's own body.
                return new ClassFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                // A body that is not a scan fails here with IllegalArgumentException, instead of
                // failing later at the cast in build.
                Preconditions.checkArgument(body instanceof ScanNode);
                return super.body(body);
            }
        }.body(body());
    }
}
