/*
 * Represents a bind join: a JoinPlanNodeImpl whose join type is JoinType.Bind and whose output
 * order is the order of its left input. Constructors are package-private, and copy goes through
 * the JoinPlanNodeImpl copy constructor.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class BindJoinPlanNode extends JoinPlanNodeImpl {

    BindJoinPlanNode(boolean theAdaptable, PlanNode theLeft, PlanNode theRight, Expression theFilter, int theTheJoinKey, OuterType theOuterType, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {

        super(theAdaptable, theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    BindJoinPlanNode(BindJoinPlanNode theNode) {
        super(theNode);
    }

    @Override
    public JoinPlanNode copy() {

        // A new instance built by the copy constructor, returned typed as JoinPlanNode.
        return new BindJoinPlanNode(this);
    }

    @Override
    public JoinType getJoinType() {
        return JoinType.Bind;
    }

    @Override
    public SortType getSortType() {

        // the result of a bind join is sorted in the same way the left node is sorted
        return getLeft().getSortType();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {

        // Double dispatch selects the visitor's BindJoinPlanNode overload; in both base visitors
        // that routes to visitJoin and then binaryVisit.
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {

        // True only for BindJoinPlanNode instances, subclasses included; other join classes with
        // the same fields answer false.
        return theObj instanceof BindJoinPlanNode;
    }
}
