/*
 * Join choice strategy that gates each join type through a caller-supplied function mapping the
 * type to a state. isEnabled refuses only types mapped to DISABLED, while canAdapt and
 * canAdaptHashJoin allow adaptation only for a null state or ENABLED. When the inherited search
 * asks for last-resort joins, the strategy sets a relaxed flag that makes every type enabled and
 * runs getPossibleJoins once more. A last-resort request made during that rerun falls back to the
 * superclass list instead of recursing again.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;
import java.util.function.Function;

/**
 * A {@link JoinChoiceStrategy} that supports turning off certain join types entirely.
 */
class RestrictedJoinChoiceStrategy extends MainJoinChoiceStrategy {
    private final Function<JoinType, JoinTypeState> mJoinStates;
    /**
     * True only while getLastResortJoins is running its relaxed getPossibleJoins call.
     */
    private boolean mRelaxed = false;

    RestrictedJoinChoiceStrategy(OptimizationContext theContext, Function<JoinType, JoinTypeState> theJoinStateMap) {
        super(theContext);
        mJoinStates = theJoinStateMap;
    }

    @Override
    public boolean isEnabled(JoinType theType) {
        if (mRelaxed) {
            return true;
        }

        // A null state counts as enabled here, because only DISABLED is rejected.
        final JoinTypeState state = mJoinStates.apply(theType);
        return state != JoinTypeState.DISABLED;
    }

    @Override
    boolean canAdapt(JoinType theType) {
        final JoinTypeState state = mJoinStates.apply(theType);
        // Stricter than isEnabled: any non-null state other than ENABLED refuses adaptation, and
        // the relaxed flag is ignored.
        return state == null || state == JoinTypeState.ENABLED;
    }

    @Override
    boolean canAdaptHashJoin(PlanNode theLeft, PlanNode theRight, OuterType theOuterType) {
        final JoinTypeState state = mJoinStates.apply(JoinType.Hash);
        return (state == null || state == JoinTypeState.ENABLED)
               && super.canAdaptHashJoin(theLeft, theRight, theOuterType);
    }

    @Override
    protected List<JoinChoice> getLastResortJoins(PlanNode left, PlanNode right, OuterType outer, Expression constraint) {
        if (mRelaxed) {
            // Already relaxed: fall back to the default last-resort joins
            return super.getLastResortJoins(left, right, outer, constraint);
        }
        // The finally block clears the flag even if the search throws, so later calls are gated
        // again.
        mRelaxed = true;
        try {
            return getPossibleJoins(left, right, outer, constraint);
        }
        finally {
            mRelaxed = false;
        }
    }
}
