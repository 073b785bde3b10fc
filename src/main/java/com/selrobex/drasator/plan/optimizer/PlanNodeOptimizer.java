package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;

public interface PlanNodeOptimizer {

    /**
     * Returns only the plan node and drops everything else in the OptimizationResult.
     */
    default PlanNode optimizeNode(final PlanNode thePlanNode, OptimizationContext theOptimizationContext)
            throws DrasatorException
    {
        return optimize(thePlanNode, theOptimizationContext).getPlanNode();
    }

    OptimizationResult optimize(final PlanNode thePlanNode, OptimizationContext theOptimizationContext)
            throws DrasatorException;

    /**
     * True if the optimization needs up-to-date cost estimates on the incoming plan in order to
     * generate reliable results; false, if cost estimates are unnecessary and cost estimation can
     * be omitted.
     */
    boolean needsUpToDateCosts();

    /**
     * Update the costs when an optimizer uses the cached cost in {@link PlanNode#getCost()} to
     * perform its rewriting.
     */
    default PlanNode updateCosts(OptimizationContext theContext, PlanNode thePlanNode) {
        // Recomputes costs for the whole tree rooted at the given node, not just for the nodes
        // that changed.
        return theContext.getCosts().costOfAll(thePlanNode);
    }

    String name();

    /**
     * The default is BASE; optimizers that need another predicate override this.
     */
    default TermPositionPredicate getTermPositionPredicate(OptimizationContext cxt) {
        return TermPositionPredicate.BASE;
    }

}
