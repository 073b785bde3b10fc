/*
 * Defines an optimizer pass named sameas.remove that replaces each Canonicalize reasoning node
 * with its own argument. The visitor hands every other reasoning node to the default transform and
 * never reuses cached plan nodes.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;

/**
 * <p> Visitor which removes the nodes {@link com.selrobex.drasator.plan.ReasoningOperatorType#Canonicalize}.</p>
 */
public class EqualityRemover extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "sameas.remove";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new EqualityRemover.RemoveEqualityVisitor();
    }

    /**
     * The actual class that does the visitation.
     */
    protected static class RemoveEqualityVisitor extends OptimizingVisitor {

        @Override
        protected PlanNode transform(final ReasoningPlanNode theNode) {

            if (theNode.getReasoningOpType() == ReasoningOperatorType.Canonicalize) {
                // Returning the argument removes the wrapper, so the binding node it wrapped takes
                // its place in the plan.
                return theNode.getArg();
            }

            return super.defaultTransform(theNode);
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // With NEVER_REUSE, no cached plan node is reused during this pass.
            return ReuseDecisionFunctions.NEVER_REUSE;
        }
    }
}
