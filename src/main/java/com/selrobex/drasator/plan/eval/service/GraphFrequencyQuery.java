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
 * A service query that computes the frequency of graph terms. Exact counts from the index are used when a
 * context index is available, otherwise the frequencies are taken from statistics.
 */
public class GraphFrequencyQuery extends TermFrequencyServiceQuery {

    /**
     * Package-private. Instances come from the frequency rewriter or from this class's own
     * builder.
     */
    GraphFrequencyQuery(ScanNode theFrequencyScan) {
        super(TermFrequencyVocabulary.GRAPH_FREQUENCY, theFrequencyScan);
    }

    @Override
    public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        return "GraphFrequency(" + renderer.render(mTerm) + ' ' + renderer.render(mFrequencyVar) + ')';
    }

    @Override
    TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext) {
        // The provider is chosen on each execution from the orders the current reader offers, so
        // the same query can give exact counts on one database and statistics on another.
        IndexReader aReader = theContext.getReader();
        // with a context index available we can compute exact graph frequencies, otherwise we
        // need to fall back to statistics.
        if (aReader.getOrders().contains(IndexOrder.C)) {
            return new ExactGraphFrequencyQuery();
        }
        else {
            return new StatisticsGraphFrequencyQuery();
        }
    }

    @Override
    public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The builder rebuilds through the scan-node constructor, so its body must stay a
        // ScanNode.
        return new PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new GraphFrequencyQuery((ScanNode) mBody);
            }

            @Override
            public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
                // Rejects other node types with IllegalArgumentException when the body is set,
                // before the cast in build could fail.
                Preconditions.checkArgument(body instanceof ScanNode);
                return super.body(body);
            }
        }.body(body());
    }

}
