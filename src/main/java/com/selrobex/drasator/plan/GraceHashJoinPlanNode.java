/*
 * Represents a Grace hash join in a query plan, building on the general join node with the join
 * kind fixed to inner (no outer side). Construction passes the filter, join key, cost, cardinality
 * and variable sets straight to the parent. Copying, visiting and equality are specialised so the
 * node is identified as a Grace hash join, and its output order is always reported as unsorted.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class GraceHashJoinPlanNode extends JoinPlanNodeImpl {

    public static final long DEFAULT_HASHTABLE_SIZE = 2_000_000;

    GraceHashJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter, int theTheJoinKey, double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars, ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars, ImmutableSet<Integer> theAllVars) {
        // The outer type is always None, so this node never acts as an outer join.
        super(theLeft, theRight, theFilter, theTheJoinKey, OuterType.None, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
    }

    private GraceHashJoinPlanNode(GraceHashJoinPlanNode theNode) {
        super(theNode);
    }

    @Override
    public JoinPlanNode copy() {
        return new GraceHashJoinPlanNode(this);
    }

    @Override
    public JoinType getJoinType() {
        return JoinType.GraceHash;
    }

    @Override
    protected String getJoinTypeAsString() {
        return "GraceHashJoin";
    }

    @Override
    public SortType getSortType() {
        // Unsorted whatever the order of its inputs, since neither input's order is passed on.
        return SortType.UNSORTED;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        // Limits equality to other Grace hash join nodes, so a different join type with identical
        // fields is not equal.
        return theObj instanceof GraceHashJoinPlanNode;
    }

}
