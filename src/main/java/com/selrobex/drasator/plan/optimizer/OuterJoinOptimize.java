package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;

/**
 * A visiting transformation which lets the {@link JoinChoiceStrategy} select the join
 * operator for outer {@link JoinPlanNode}s.
 */
final class OuterJoinOptimize extends TransformingPlanNodeVisitor {

    private final OptimizationContext mContext;
    private final JoinChoiceStrategy mJoinChoiceStrategy;

    OuterJoinOptimize(OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy) {
        mContext = theContext;
        mJoinChoiceStrategy = theJoinChoiceStrategy;
    }

    @Override
    protected PlanNode transform(JoinPlanNode theNode) {

        // Inner joins are returned as they are, and their children are not visited.
        if (!theNode.isOuter()) {
            return theNode;
        }

        // get the costs associated with the original join
        mContext.getCosts().costOf(theNode);

        // The children are passed on untransformed, so outer joins nested below this one are not
        // visited by this transformation.
        return mJoinChoiceStrategy.selectJoin(theNode.getLeft(), theNode.getRight(), theNode.getOuterType(), theNode.getConstraint());
    }
}
