/*
 * Removes a Filter sitting directly on either input of an inner or left join and moves its
 * condition into the join. A right-side filter, and a left-side filter under an inner join, are
 * ANDed into the join condition; a left-side filter under a left join goes into a Filter rebuilt
 * above the join. When equi-join keys are passed, conjuncts for which RelUtil.isNotNullOnInputRef
 * returns true on those keys are dropped before the move.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.RelUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinInfo;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.mapping.IntPair;

import shadow.com.google.common.google.common.collect.Lists;

public class PullFiltersIntoJoin extends RelOptRule {
    public static final PullFiltersIntoJoin INSTANCE = new PullFiltersIntoJoin();

    private PullFiltersIntoJoin() {
        super(operand(Join.class, operand(RelNode.class, any()), operand(RelNode.class, any())));
    }

    /**
     * Matches inner and left outer joins where at least one input is a filter.
     */
    @Override
    public boolean matches(RelOptRuleCall theCall) {
        final Join join = theCall.rel(0);
        switch (join.getJoinType()) {
            case INNER:
            case LEFT:
                return theCall.rel(1) instanceof Filter || theCall.rel(2) instanceof Filter;
            default:
                return false;
        }
    }

    /**
     * Appends the filter's condition to filterAccum, shifted by offset so its column references
     * fit the joined row, and returns the filter's input to stand in for the filter.
     */
    private static RelNode pullFilter(Filter old, List<RexNode> filterAccum, List<Integer> keys, int offset) {
        RexNode condition = old.getCondition();
        if (!keys.isEmpty()) {
            // each key field must not contain null when evaluating the nested condition
            // as the outer join will take care of them later
            final List<RexNode> conjunctions = RelOptUtil.conjunctions(old.getCondition())
                    .stream()
                    .filter(p -> !RelUtil.isNotNullOnInputRef(p, keys))
                    .collect(Collectors.toList());
            // With nullOnTrue set, an empty conjunct list gives null rather than TRUE, so a filter
            // whose conjuncts were all dropped adds nothing.
            condition = RexUtil.composeConjunction(old.getCluster().getRexBuilder(), conjunctions, true);
        }

        if (condition != null) {
            // Example: with a 3-column left input, a right-side reference $1 becomes $4.
            filterAccum.add(RexUtil.shift(condition, offset));
        }

        return old.getInput();
    }

    @Override
    public void onMatch(RelOptRuleCall theCall) {
        final Join join = theCall.rel(0);
        final RelNode left = theCall.rel(1);
        final RelNode right = theCall.rel(2);
        final List<RexNode> filter = new ArrayList<>();
        // Starts from the existing join condition; pulled conditions are appended and combined
        // with it when the join is rebuilt.
        final List<RexNode> joinCond = Lists.newArrayList(join.getCondition());
        final JoinInfo joinInfo = join.analyzeCondition();
        final List<IntPair> aPairs = joinInfo.pairs();
        // Under a left join a left-side condition inside the join would no longer remove left
        // rows, so it goes into filter for the Filter above the join, and no keys are passed.
        final RelNode newLeft = (left instanceof Filter) ?
                pullFilter(
                        (Filter) left,
                        join.getJoinType() == JoinRelType.INNER ? joinCond : filter,
                        join.getJoinType() == JoinRelType.INNER ? aPairs.stream().map(p -> p.source).collect(Collectors.toList()) : Collections.emptyList(),
                        0
                ) : left;
        final RelNode newRight = (right instanceof Filter) ?
                pullFilter(
                        (Filter) right,
                        joinCond,
                        aPairs.stream().map(p -> p.target).collect(Collectors.toList()),
                        left.getRowType().getFieldCount()
                ) : right;

        // Rewrites only when at least one input lost its Filter; pullFilter returns the filter's
        // input, which differs from the input it replaces.
        if (newLeft != left || newRight != right) {
            final RelNode r = theCall.builder()
                    .push(newLeft)
                    .push(newRight)
                    .join(join.getJoinType(), joinCond)
                    .filter(filter)
                    .build();
            theCall.transformTo(r);
        }
    }
}
