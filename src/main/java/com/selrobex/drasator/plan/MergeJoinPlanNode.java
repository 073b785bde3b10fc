package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A specific join plan node
 *
 */
public class MergeJoinPlanNode extends JoinPlanNodeImpl {

    /**
     * Constructs a new join plan with the provided information
     * @param theLeft the left argument
     * @param theRight the right argument
     * @param theFilter an optional filter expression to apply on top of this join
     * @param theTheJoinKey the variable to use as the primary sort key
     * @param theOuterType if/what type of outer this join represents
     * @param theCost the overall estimated cost
     * @param theCardinality the estimated cardinality
     * @param theSubjVars the variables from the subject position
     * @param thePredVars the variables from the predicate position
     * @param theObjVars the variables from the object position
     * @param theContextVars the variables from the context position
     * @param theAssuredVars the variables this join will definitely bind
     * @param theAllVars the set of all variables this join may bind
     */
    MergeJoinPlanNode(final PlanNode theLeft,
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
        // The join key is also what getSortType reports. A node of this class therefore always
        // claims output ordered by that key.
        super(theLeft,
              theRight,
              theFilter,
              theTheJoinKey,
              theOuterType,
              theCost,
              theCardinality,
              theSubjVars,
              thePredVars,
              theObjVars,
              theContextVars,
              theAssuredVars,
              theAllVars);
    }

    /**
     * Copy constructor. It carries over every field the superclass holds, including the join key.
     */
    private MergeJoinPlanNode(final MergeJoinPlanNode theNode) {
        super(theNode);
    }

    @Override
    public JoinPlanNode copy() {
        return new MergeJoinPlanNode(this);
    }


    @Override
    public JoinType getJoinType() {
        return JoinType.Merge;
    }

    @Override
    protected String getJoinTypeAsString() {
        return "MergeJoin";
    }

    @Override
    public SortType getSortType() {
        // The ordering comes from the join key alone, independent of how the children are sorted.
        return SortType.by(mJoinKey);
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        // Only another MergeJoinPlanNode passes this check, so a join of a different type with the
        // same arguments does not compare equal.
        return theObj instanceof MergeJoinPlanNode;
    }
}
