/*
 * Chooses joins that limit in-memory work according to operand cardinality. It defers to the main
 * strategy only while the relevant operand's estimated cardinality is below a threshold, one
 * million rows by default. Above it, sort-merge choices return null instead of a plan, and a hash
 * join is replaced by a GraceHash join with the same key, outer type, constraint and operands.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;

class MemorySavingJoinChoiceStrategy extends MainJoinChoiceStrategy {

    /**
     * Strict upper bound: an operand whose cardinality equals the threshold counts as too large.
     */
    private final long mThreshold;

    MemorySavingJoinChoiceStrategy(OptimizationContext cxt) {
        this(cxt, 1000000L);
    }

    MemorySavingJoinChoiceStrategy(OptimizationContext cxt, long theMemThreshold) {
        super(cxt);
        mThreshold = theMemThreshold;
    }

    @Override
    PlanNode createLeftSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        // Only the left estimate is checked, e.g. 2,000,000 against the default threshold gives
        // null and no left-sort merge plan.
        return theLeft.getCardinality().value() < mThreshold
               ? super.createLeftSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint)
               : null;
    }

    @Override
    PlanNode createRightSortAndMerge(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint) {
        return theRight.getCardinality().value() < mThreshold
               ? super.createRightSortAndMerge(theJoinKey, theLeft, theRight, theOuterType, theConstraint)
               : null;
    }

    @Override
    JoinPlanNode createHashJoin(int theJoinKey, PlanNode theLeft, PlanNode theRight, OuterType theOuterType, Expression theConstraint, boolean theIsAdaptable) {
        // The right operand's estimate decides here; the GraceHash fallback does not pass on the
        // adaptable flag.
        return theRight.getCardinality().value() < mThreshold
               ? super.createHashJoin(theJoinKey, theLeft, theRight, theOuterType, theConstraint, theIsAdaptable)
               : PlanNodes.join()
                          .joinType(JoinType.GraceHash)
                          .outer(theOuterType)
                          .constraint(theConstraint)
                          .left(theLeft)
                          .right(theRight)
                          .joinKey(theJoinKey)
                          .build();
    }

    @Override
    public String toString() {
        return "Memory-saving join choice strategy";
    }
}
