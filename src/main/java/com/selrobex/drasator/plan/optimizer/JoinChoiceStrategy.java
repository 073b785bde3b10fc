/*
 * Defines how a join strategy proposes joins between two plan nodes and picks one. Implementations
 * supply the optimization context and the candidate list, and selectJoin costs each candidate
 * through the context's Costs and returns the cheapest costed node. createJoin assembles a join
 * node through the PlanNodes builder, and Config parses a strategy setting from text. JoinChoice
 * pairs a candidate node with its join key and a swapped flag.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

import shadow.com.google.common.google.common.primitives.Doubles;

public interface JoinChoiceStrategy {

    /**
     * Every join type is enabled unless an implementation overrides this.
     */
    default boolean isEnabled(final JoinType theType) {
        return true;
    }

    /**
     * @return context associated with this strategy
     */
    OptimizationContext getContext();

    /**
     * Returns the candidates for joining the two inputs; the constraint may be null, as the
     * two-argument overload passes it.
     */
    List<JoinChoice> getPossibleJoins(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint);

    /**
     * Shorthand for a non-outer join with no constraint.
     */
    default List<JoinChoice> getPossibleJoins(final PlanNode theLeft, final PlanNode theRight) {
        return getPossibleJoins(theLeft, theRight, OuterType.None, null);
    }

    /**
     * Each candidate is costed, and the cheapest costed node is returned rather than the raw
     * choice. On equal costs the earlier candidate wins; an empty candidate list throws
     * DrasatorException.
     */
    default PlanNode selectJoin(final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint) {
        final List<JoinChoice> choices = getPossibleJoins(theLeft, theRight, theOuterType, theConstraint);

        final Costs costs = getContext().getCosts();

        // Only the costed node leaves this stream, so the chosen candidate's swapped flag and join
        // key do not reach the caller.
        return choices.stream()
                      .map(choice -> costs.costOf(choice.getJoin()))
                      .min((c1, c2) -> Doubles.compare(c1.getCost(), c2.getCost()))
                      .orElseThrow(() -> new DrasatorException("No available joins"));
    }

    /**
     * Builds a non-adaptive join.
     */
    default JoinPlanNode createJoin(final JoinType theType, final int theJoinKey, final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint) {
        return createJoin(theType, theJoinKey, theLeft, theRight, theOuterType, theConstraint, false);
    }

    default JoinPlanNode createJoin(final JoinType theType, final int theJoinKey, final PlanNode theLeft, final PlanNode theRight, final OuterType theOuterType, final Expression theConstraint, final boolean theIsAdaptable) {
        return PlanNodes.join().joinType(theType)
                     .outer(theOuterType)
                     .constraint(theConstraint)
                     .left(theLeft)
                     .right(theRight)
                     .joinKey(theJoinKey)
                     .adaptive(theIsAdaptable)
                     .build();
    }

    /**
     * Configuration for setting join strategy behaviour
     */
    enum Config {
        Standard,
        Economic,
        Aggressive,
        Streaming;

        /**
         * Matching trims the text and ignores case, so " economic " gives Economic; null or any
         * unknown name falls back to Standard.
         */
        static Config from(final String theText) {
            if (theText != null) {
                final String aText = theText.trim();

                for (Config theStrategy : values()) {
                    if (aText.equalsIgnoreCase(theStrategy.name())) {
                        return theStrategy;
                    }
                }
            }

            return Standard;
        }
    }

    /**
     * One candidate join, holding the node, its join key and a swapped flag that only swapped()
     * sets to true.
     */
    class JoinChoice {

        final PlanNode mJoin;
        final boolean mSwapped;
        final int mJoinKey;

        JoinChoice(final PlanNode theJoin, final boolean theSwapped, final int theJoinKey) {
            mJoin = theJoin;
            mSwapped = theSwapped;
            mJoinKey = theJoinKey;
        }

        /**
         * The join key is read from the join node itself.
         */
        static JoinChoice of(final JoinPlanNode theJoin) {
            return new JoinChoice(theJoin, false, theJoin.getJoinKey());
        }

        /**
         * For a candidate that is not a JoinPlanNode or NaryJoinPlanNode, the caller supplies the
         * join key.
         */
        static JoinChoice of(final PlanNode theJoin, final int theJoinKey) {
            return new JoinChoice(theJoin, false, theJoinKey);
        }

        static JoinChoice of(final NaryJoinPlanNode theJoin) {
            return new JoinChoice(theJoin, false, theJoin.getJoinKey());
        }

        static JoinChoice swapped(final PlanNode theJoin, final int theJoinKey) {
            return new JoinChoice(theJoin, true, theJoinKey);
        }

        PlanNode getJoin() {
            return mJoin;
        }

        boolean isSwapped() {
            return mSwapped;
        }

        int getJoinKey() {
            return mJoinKey;
        }

        @Override
        public String toString() {
            return mJoin.toString();
        }
    }
}
