/*
 * Picks an evaluation strategy for each minus node after its children are optimized, by building
 * one costed minus node per strategy and keeping the cheapest. When the two sides share no assured
 * variables, Loop is chosen without any costing. Inside the right side of a block bind join, the
 * visitor records how many blocks the left input splits into. It then compares strategies by
 * per-block cost times that count, subtracting the hash table cost for all blocks but one. The
 * count is saved and restored around each such right side, so nested joins do not leak their
 * value.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.ExecutionContext;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Decides when {@link MinusPlanNode}s evaluate by loop rather than hash lookup or bind.
 * Performs the classic Loop or Hash comparison but also optionally compares Loop versus
 * Bind or Hash versus Bind for BlockBindJoins.
 */
@OptionalOptimizer
final class MinusPostOptimize extends VisitingPlanNodeOptimizer {

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    /**
     * Returns true because strategy choice reads child costs and cardinalities from the plan.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    @Override
    public String name() {
        return "minus.type";
    }

    private static final class Visitor extends OptimizingVisitor {

        private final Costs mCosts;
        private final OptimizationContext mContext;
        /**
         * Zero outside any block bind join's right side and at least 1 inside one; a non-zero
         * value switches transform to block-aware costing.
         */
        private int mNumberOfBlocks = 0;

        public Visitor(final OptimizationContext theContext) {
            mCosts = theContext.getCosts();
            mContext = theContext;
        }

        @Override
        protected PlanNode transformRight(final BinaryPlanNode parent, final PlanNode node) {
            if (parent instanceof BlockBindJoinPlanNode) {
                final int oldNumberOfBlocks = mNumberOfBlocks;
                // The block count is the left cardinality divided by the configured block size,
                // raised to at least 1; e.g. 10,000 left rows with a block size of 1,000 gives 10
                // blocks, and 500 rows gives 1.
                mNumberOfBlocks = (int) Math.max(1.0, parent.getLeft().getCardinality().value() / mContext.getExecutionContext().get(ExecutionContext.BIND_JOIN_BLOCK).intValue());
                // The finally block restores the outer count, so a nested block bind join or an
                // exception cannot leave this value behind.
                try {
                    return super.transformRight(parent, node);
                } finally {
                    mNumberOfBlocks = oldNumberOfBlocks;
                }
            } else {
                return super.transformRight(parent, node);
            }
        }

        @Override
        protected PlanNode transform(final MinusPlanNode theNode) {
            final MinusPlanNode.MinusPlanNodeBuilder aBuilder = theNode.toBuilder();
            // Children are optimized first, so the candidate nodes below are costed over the
            // optimized left and right.
            binaryVisit(theNode, aBuilder);

            final PlanNode aLeft = aBuilder.getLeft();
            final PlanNode aRight = aBuilder.getRight();

            // With no shared assured variables, Loop is returned directly and no candidates are
            // built.
            if (Sets.intersection(aLeft.getAssuredVars(), aRight.getAssuredVars()).isEmpty()) {
                return aBuilder.evaluation(MinusPlanNode.Evaluation.Loop).build();
            }

            List<MinusPlanNode> aMinusOps = new ArrayList<>();

            // SkipLookup is a candidate only when the right side is sorted on a single key that
            // the left side always binds.
            if (aRight.getSortType().isSimpleSorted()
                    && aLeft.getAssuredVars().contains(aRight.getSortType().getSingleSortKey())) {
                aMinusOps.add(minusOf(aLeft, aRight, MinusPlanNode.Evaluation.SkipLookup));
            }

            // String the nodes together so costOf, which fetches the cost of the
            // child nodes, has access to the costs of the optimized children.
            aMinusOps.add(minusOf(aLeft, aRight, MinusPlanNode.Evaluation.HashLookup));
            // BindLookup is always added, so aMinusOps is never empty and the get() below always
            // finds a value.
            aMinusOps.add(minusOf(aLeft, aRight, MinusPlanNode.Evaluation.BindLookup));

            final MinusPlanNode.Evaluation bestEvaluation;
            // Block-aware costing applies only inside a block bind join's right side, and not when
            // the right side contains any materialized solutions node.
            if (mNumberOfBlocks > 0 && !PlanNodes.any(aRight, MaterializedSolutionsPlanNode.class::isInstance)) {
                bestEvaluation = getBestBbjEvaluation(aMinusOps);
            } else {
                // Otherwise the plain lowest cost wins; on ties min keeps the earlier candidate in
                // the list.
                bestEvaluation = aMinusOps.stream()
                        .min(Comparator.comparing(PlanNode::getCost))
                        .map(MinusPlanNode::getEvaluation)
                        .get();
            }

            return aBuilder.evaluation(bestEvaluation).build();
        }

        private MinusPlanNode minusOf(final PlanNode left, final PlanNode right, final MinusPlanNode.Evaluation eval) {
            // Returns a freshly built minus node with the given evaluation, costed by mCosts.
            return mCosts.costOf(PlanNodes.minus().left(left).right(right).evaluation(eval).build());
        }

        private MinusPlanNode.Evaluation getBestBbjEvaluation(final List<MinusPlanNode> theMinusOptions) {
            MinusPlanNode bestOption = null;
            double bestCost = Double.POSITIVE_INFINITY;

            for (final MinusPlanNode minus : theMinusOptions) {
                assert PlanNodes.isKnownCost(minus.getCost());
                // Each block reruns the minus, so the per-block cost is scaled by the count; e.g.
                // cost 50 with 4 blocks gives 200.
                double cost = minus.getCost() * mNumberOfBlocks;
                if (minus.getEvaluation() == MinusPlanNode.Evaluation.HashLookup) {
                    // The right side's hash table is charged once, so its cost is removed for the
                    // other blocks; e.g. 200 minus 3 times a table cost of 30 gives 110.
                    cost -= ((double) (mNumberOfBlocks - 1) * Costs.hashTableCost(minus.getRight()));
                }
                // Strict less-than keeps the earliest candidate on ties.
                if (cost < bestCost) {
                    bestOption = minus;
                    bestCost = cost;
                }
            }

            return bestOption.getEvaluation();
        }
    }
}
