/*
 * Checks binary and n-ary joins after their children are visited and replaces joins whose chosen
 * algorithm cannot run on the inputs they get. A binary join found invalid is re-selected through
 * the join choice strategy inherited from JoinStrategyAwareOptimizer, keeping its children, outer
 * type and constraint. An n-ary join sorted on its join key that has a child not sorted compatibly
 * with that key is re-planned from its children by a branch-and-bound join order search. Invalid
 * joins fail an assertion unless the context's PLAN_QUERY flag is set, and are logged at info
 * level.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.SortPlanNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Fixes invalid join types. Invalid join types are those that would result in a failure to get results
 * should the join be executed as is.
 */
final class FixJoinType extends VisitingPlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(FixJoinType.class);

    @Override
    public String name() {
        return "joins.type.check";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    private static final class Visitor extends JoinStrategyAwareOptimizer {

        public Visitor(final OptimizationContext theContext) {
            super(theContext);
        }

        @Override
        protected PlanNode transform(final JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();
            // The children go through binaryVisit before any check, so the conditions below look
            // at the builder's children as they stand after that visit.
            binaryVisit(theNode, aBuilder);
            PlanNode aLeft = aBuilder.getLeft();
            PlanNode aRight = aBuilder.getRight();
            // Join types not listed in the switch count as valid and are rebuilt unchanged.
            boolean aValid = true;
            // Both inputs are expected to have a fixed sort type here, since the DirectHash and
            // Merge checks read it.
            assert aLeft.getSortType().isFixed();
            assert aRight.getSortType().isFixed();
            switch (aBuilder.getJoinType()) {
                case Hash:
                case GraceHash:
                    aValid = verifyJoinKey(aBuilder);
                    break;
                // DirectHash needs the same key check as Hash and GraceHash, and also needs the
                // right input's sort type to be compatible with the variables the left input
                // assures.
                case DirectHash:
                    aValid = verifyJoinKey(aBuilder);
                    aValid &= aRight.getSortType().isCompatible(aLeft.getAssuredVars());
                    break;
                case Merge:
                    aValid = OptimizerUtil.canMergeJoin(aBuilder.getJoinKey(), aLeft, aRight);
                    break;
            }
            if (!aValid) {
                // With assertions enabled an invalid join is an error unless the context's
                // PLAN_QUERY flag is true; without assertions the join is repaired below.
                assert mContext.get(Plans.PLAN_QUERY) : "Invalid join detected:\n" + PlanUtil.toString(aBuilder.build());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Invalid join detected\n {}", PlanUtil.toString(aBuilder.build()));
                }
                // A fresh join is chosen for the same two children, outer type and constraint, so
                // the strategy can pick a join type that fits them.
                return getJoinChoiceStrategy().selectJoin(aLeft, aRight, aBuilder.getOuterType(), aBuilder.getConstraint());
            }
            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(final NaryJoinPlanNode theNode) {
            // Only n-ary joins whose single sort key equals the join key are checked here; any
            // other n-ary join goes to the default transform.
            if (theNode.getSortType().getSingleSortKey() == theNode.getJoinKey()) {
                List<PlanNode> aTransformedChildren = Lists.newArrayList();
                for (PlanNode aChild : theNode.getChildNodes()) {
                    PlanNode aTransformed = transform(aChild, this);
                    aTransformedChildren.add(aTransformed);
                    // Each child must be sorted compatibly with the join key after its own
                    // transformation; the first child that is not ends the loop.
                    boolean aValid = aTransformed.getSortType().isCompatible(theNode.getJoinKey());
                    if (!aValid) {
                        assert mContext.get(Plans.PLAN_QUERY) : "Invalid n-ary merge join detected:\n" + PlanUtil.toString(theNode);
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("Invalid join detected\n {}", PlanUtil.toString(theNode));
                        }
                        // The children transformed so far are re-planned together with the
                        // remaining untransformed ones.
                        for (PlanNode aRest : Lists.newArrayList(theNode.getChildNodes()).subList(aTransformedChildren.size(), theNode.getChildNodes().size())) {
                            aTransformedChildren.add(transform(aRest, this));
                        }
                        return repair(aTransformedChildren);
                    }
                }
                // The node is rebuilt over its transformed children.
                return theNode.toBuilder().children(aTransformedChildren).build();
            }
            return super.transform(theNode);
        }

        /**
         * Re-plans the given children with a new BranchAndBoundOptimizer, no filters and a
         * MainJoinChoiceStrategy built on this visitor's context; a List argument is passed
         * through as it is, and any other collection is copied into a list.
         */
        private PlanNode repair(final Collection<PlanNode> theChildNodes) {
            JoinOrderOptimizer aOptimizer = new BranchAndBoundOptimizer();
            return aOptimizer.optimize(theChildNodes instanceof List ? (List<PlanNode>) theChildNodes : Lists.newArrayList(theChildNodes),
                                       Collections.emptyList(),
                                       new MainJoinChoiceStrategy(mContext),
                                       mContext);
        }

        private boolean verifyJoinKey(final JoinPlanNode.JoinNodeBuilder theBuilder) {
            int aJoinKey = theBuilder.getJoinKey();
            // A join key of -1 means there is no key, and the check fails; otherwise the key must
            // be among the assured variables of both children.
            return aJoinKey != -1
                && theBuilder.getLeft().getAssuredVars().contains(aJoinKey)
                && theBuilder.getRight().getAssuredVars().contains(aJoinKey);
        }

        @Override
        protected PlanNode transform(final SortPlanNode theNode) {
            // Assertion-enabled runs fail when one sort node directly wraps another; otherwise the
            // node goes to the default transform.
            assert !(theNode.getArg() instanceof SortPlanNode) : "Should not have sort nodes one on top of another";
            return super.transform(theNode);
        }
    }
}
