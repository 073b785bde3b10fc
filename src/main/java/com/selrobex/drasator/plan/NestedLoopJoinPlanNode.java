/*
 * Nested-loop variant of the binary join node. All state and construction go to JoinPlanNodeImpl,
 * and this class only fixes the join type, its display name and its visitor dispatch, and takes
 * its sort order from the left input.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class NestedLoopJoinPlanNode extends JoinPlanNodeImpl {

    NestedLoopJoinPlanNode(final PlanNode theLeft,
                           final PlanNode theRight,
                           final Expression theFilter,
                           final int theTheJoinKey,
                           final OuterType theOuterType,
                           final double theCost,
                           final Cardinality theCardinality,
                           final ImmutableSet<Integer> theSubjVars,
                           final ImmutableSet<Integer> thePredVars,
                           final ImmutableSet<Integer> theObjVars,
                           final ImmutableSet<Integer> theContextVars,
                           final ImmutableSet<Integer> theAssuredVars,
                           final ImmutableSet<Integer> theAllVars) {
        super(theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars,
              thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    NestedLoopJoinPlanNode(final NestedLoopJoinPlanNode theNode) {
        super(theNode);
    }

    @Override
    public JoinPlanNode copy() {
        // Copies through the copy constructor so the copy stays a NestedLoopJoinPlanNode.
        return new NestedLoopJoinPlanNode(this);
    }

    @Override
    public JoinType getJoinType() {
        return JoinType.NestedLoop;
    }

    @Override
    protected String getJoinTypeAsString() {
        return "NestedLoopJoin";
    }

    @Override
    public SortType getSortType() {
        // No order is imposed by the join itself; whatever order the left input has is reported
        // unchanged.
        return getLeft().getSortType();
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        // Dispatches to the visitor overload for this class, so visitors can treat nested-loop
        // joins apart from other joins.
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Accepts only nested-loop nodes as equality partners.
        return theObj instanceof NestedLoopJoinPlanNode;
    }
}
