/*
 * Defines the contract for choosing which plan nodes become Barq batch operators, the set of node
 * classes Barq can run, and factories that pick a strategy from the query executor mode. AUTO mode
 * uses the heuristic strategy's support and cardinality checks, and BARQ mode returns a
 * ForceBatchTranslatorStrategy.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.QueryExecutors;

import java.util.Set;

public interface HybridTranslatorStrategy {

     /**
      * An interface field, so it is implicitly public static final, and Set.of makes it immutable.
      * wouldUseBarq matches it by exact class, while the heuristic Visitor's assertion matches by
      * isInstance, so subclasses are treated differently by the two.
      */
     Set<Class<? extends PlanNode>> barqSupported = Set.of(
            MergeJoinPlanNode.class,
            GroupPlanNode.class,
            ScanNode.class,
            FilterPlanNode.class,
            BindPlanNode.class,
            ProjectionPlanNode.class,
            SlicePlanNode.class,
            ValuesPlanNode.class,
            EmptyNode.class,
            HintNode.class,
            UnionPlanNode.class,
            SingletonNode.class,
            NaryJoinPlanNode.class,
            MinusPlanNode.class,
            SortPlanNode.class,
            DistinctPlanNode.class,
            DirectHashJoinPlanNode.class,
            MaterializedHashJoinPlanNode.class,
            MaterializedSolutionsPlanNode.class
    );

    boolean translateAsBatchOp(PlanNode theNode);

    /**
     * Any mode other than AUTO or BARQ is rejected with IllegalArgumentException.
     */
    static HybridTranslatorStrategy create(QueryExecutors mode,
                                    Plan plan,
                                    Set<IndexOrder> indexOrders) {
        switch (mode) {
            case AUTO: return HeuristicHybridTranslatorStrategy.create(plan.getNode(), indexOrders);
            case BARQ: return new ForceBatchTranslatorStrategy();
            default: throw new IllegalArgumentException("Illegal query executor type");
        }
    }

    /**
     * In BARQ mode only the node's exact runtime class is checked and its children are ignored.
     * Otherwise only the marking pass runs, with no index orders, so every binary scan passes the
     * order check and no pruning happens.
     */
    static boolean wouldUseBarq(QueryExecutors mode, PlanNode theNode) {
        if (mode == QueryExecutors.BARQ) {
            return HybridTranslatorStrategy.barqSupported.contains(theNode.getClass());
        } else {
            return HeuristicHybridTranslatorStrategy.simple(theNode, Set.of()).translateAsBatchOp(theNode);
        }
    }
}
