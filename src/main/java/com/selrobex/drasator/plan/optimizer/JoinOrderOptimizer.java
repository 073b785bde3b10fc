/*
 * Builds a join tree from a scope's operators and filter placeholders, keeping up to a requested
 * number of best join orders. The scope timeout option defaults to a system property value, or -1
 * when that property is not set.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;

import java.util.List;

interface JoinOrderOptimizer {

    Option<Long> SCOPE_TIMEOUT_MS = Option.create(
            "optimizer.jo.scope.timeout",
            SystemUtil.getPropertyAsLong("com.selrobex.drasator.plan.optimizer.join_order.timeout", -1L)
    );

    /**
     * Orders the given operators and filters into a join tree, considering the given number of best join orders.
     */
    public PlanNode optimize(
            final List<PlanNode> theOperators,
            final List<FilterPlanNode> theFilters,
            final JoinChoiceStrategy theJoinStrategy,
            final OptimizationContext theContext,
            final int theTopK);

    /**
     * Convenience overload that searches exactly one join order.
     */
    default public PlanNode optimize(
            final List<PlanNode> theOperators,
            final List<FilterPlanNode> theFilters,
            final JoinChoiceStrategy theJoinStrategy,
            final OptimizationContext theContext) {
        return optimize(theOperators, theFilters, theJoinStrategy, theContext, 1);
    }

    /**
     * Handles a set of operators treated as one connected component and returns a list of plan
     * nodes, again bounded by the requested top-k.
     */
    public List<PlanNode> optimizeConnectedComponent(
            final List<PlanNode> theOperators,
            final List<FilterPlanNode> theFilters,
            final JoinChoiceStrategy theJoinStrategy,
            final OptimizationContext theContext,
            final int theTopK);
}
