package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.ParameterizedScanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScanNode;

/**
 * Hybrid strategy which translates nodes supported by BARQ as batch operators
 * whenever their shape allows it.
 */
class ForceBatchTranslatorStrategy implements HybridTranslatorStrategy {

    public ForceBatchTranslatorStrategy() {
    }

    /**
     * Decides whether a BARQ-supported node should be translated as a batch operator.
     *
     * @param node the plan node to translate
     *
     * @return true if the plan should use barq operator
     */
    @Override
    public boolean translateAsBatchOp(final PlanNode node) {
        // Callers must pass only node types listed in barqSupported. This is checked only when
        // assertions are enabled.
        assert barqSupported.stream().anyMatch(c -> c.isInstance(node)); // this should already be guaranteed from the caller

        // N-ary merge joins always become batch operators, before any other shape check.
        if (node.getType() == PlanNodeType.Join && ((JoinPlanNode) node).getJoinType() == JoinType.NaryMerge) {
            return true;
        }

        if (node instanceof GroupPlanNode) {
            GroupPlanNode g = (GroupPlanNode) node;
            // A negative value is treated as having no single sort key.
            final int sortKey = g.getArg().getSortType().getSingleSortKey();

            // we can only do batch create groups if grouping by a sort key
            return g.getGroupVars().isEmpty()
                   || (g.getGroupVars().size() == 1 && sortKey >= 0 && g.getGroupVars().contains(sortKey));
        }
        else if (node instanceof MergeJoinPlanNode) {
            MergeJoinPlanNode m = (MergeJoinPlanNode) node;

            return !m.isOuter(); // we do not currently support OPTIONAL
        }
        else if (node instanceof ScanNode) {
            ScanNode sn = (ScanNode) node;

            if (sn instanceof ParameterizedScanNode) {
                // we do not yet support parameterized scan nodes
                return false;
            }

            return sn.isTripleScan() || sn.isBinaryScan();
        }
        else if (node instanceof ProjectionPlanNode) {
            ProjectionPlanNode p = (ProjectionPlanNode) node;

            return !p.getProjection().isMultiplexed();
        }

        // Any other supported node type is translated as a batch operator.
        return true;
    }
}
