/*
 * Tracks, during a plan traversal, whether duplicate rows matter in the current context through
 * one flag that starts strict. Distinct and reduced nodes, a one-row slice with no offset, and
 * groups whose aggregates are all distinct over a non-wildcard argument make it loose for their
 * subtree. Binds with a non-deterministic function and exists expressions make it strict again.
 * Each change is saved and restored around the child transform, so a setting holds only inside
 * that subtree.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;

/**
 * A base optimizer implementation that is aware of the multiplicity of intermediate
 * results for semantic equivalence comparisons. Implementations can ask
 * whether strict or loose multiplicity is used in the current context.
 */
abstract class MultiplicityAwareOptimizer extends OptimizingVisitor {

    /**
     * Package-visible so subclasses can read it; true means duplicate counts must be preserved.
     */
    boolean mStrictMultiplicity = true;

    protected MultiplicityAwareOptimizer() {
        super();
    }

    protected MultiplicityAwareOptimizer(final Flag flag) {
        super(flag);
    }
    PlanNode setMultiplicity(final UnaryPlanNode theNode, final boolean theValue) {
        // The previous value is restored in finally, so the setting ends with this subtree even on
        // an exception.
        final boolean aMult = mStrictMultiplicity;
        mStrictMultiplicity = theValue;
        try {
            return unaryTransform(theNode);
        } finally {
            mStrictMultiplicity = aMult;
        }
    }

    @Override
    protected PlanNode transform(final DistinctPlanNode theNode) {
        return setMultiplicity(theNode, false);
    }

    @Override
    protected PlanNode transform(final ReducedPlanNode theNode) {
        return setMultiplicity(theNode, false);
    }

    @Override
    protected PlanNode transform(final GroupPlanNode theNode) {
        // A single non-distinct or wildcard aggregate keeps the group strict, while a group with
        // no aggregates counts as all distinct and turns loose.
        boolean aAllDistinct = true;
        for (Aggregate aAgg : theNode.getAggregates().values()) {
            aAllDistinct &= aAgg.isDistinct() && !Expressions.isWildcard(aAgg.getArg());
        }
        return setMultiplicity(theNode, !aAllDistinct);
    }

    @Override
    protected PlanNode transform(final SlicePlanNode theNode) {
        // A limit of 1 returns at most one row, so duplicates cannot show; an offset of 0 or below
        // counts as no offset.
        if (theNode.getLimit() == 1 && theNode.getOffset() <= 0) {
            return setMultiplicity(theNode, false);
        } else {
            return super.transform(theNode);
        }
    }

    @Override
    protected PlanNode transform(final BindPlanNode theNode) {
        // A non-deterministic function can give each duplicate row a different value, so strict
        // multiplicity is forced below such a bind.
        if (theNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction)) {
            return setMultiplicity(theNode, true);
        } else {
            return super.transform(theNode);
        }
    }

    @Override
    protected Expression transformExists(final Expression theExpression) {
        final boolean aMult = mStrictMultiplicity;
        // Exists subexpressions are always transformed strictly, whatever the surrounding setting.
        mStrictMultiplicity = true;
        try {
            return super.transformExists(theExpression);
        } finally {
            mStrictMultiplicity = aMult;
        }
    }
}
