/*
 * Supports a branch-and-bound search over join orders. getFilteredSuccessor expands a search node
 * by one join of two operators. For each pending filter whose assured variables one side of the
 * join covers, a PushFilterOnJoin trial decides by cost whether to push it left, right or both.
 * The resulting bitsets drive BranchAndBoundSearchNodeImpl.createNode, giving up to two
 * successors. getFinalSearchNode turns a finished node into a costed plan with the leftover
 * filters on top and offers it to the explored-node set. sortFilter orders filters: EXISTS first,
 * then by ascending estimated selectivity, then by a hash of their rendered text.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.FilterSelectivityEstimator;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.util.SPARQLRenderer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Doubles;

public class BranchAndBoundOptimizerUtils {
    /**
     * Returns the set of children nodes for the given combinations of plan nodes.
     */
    protected static BranchAndBoundSearchNode[] getFilteredSuccessor(BranchAndBoundSearchNodeImpl theNode,
                                                                     OptimizationContext theContext,
                                                                     FilterPlanNode[] theFilters,
                                                                     PlanNode theJoin,
                                                                     int theLeftIndex,
                                                                     int theRightIndex,
                                                                     Set<Integer> theRemainingVars) {
        // Slot 0 holds the successor without pushed filters and slot 1 the one with pushed
        // filters; either slot can stay null, so callers must check both.
        BranchAndBoundSearchNode[] aSuccessors = new BranchAndBoundSearchNode[2];

        // Only the two join kinds that applyFilterToPlanNode can rewrite are tried; any other
        // node, or an empty filter array, yields just the plain successor in slot 0.
        if (theFilters.length > 0
                && ((theJoin instanceof JoinPlanNode) || (theJoin instanceof ServiceJoinPlanNode))) {

            // Bit i of each set refers to theFilters[i]; createNode reads the same indexes to wrap
            // that filter onto the left operand, onto the right operand, or to keep it pending
            // after the push.
            BitSet leftPushed = new BitSet();
            BitSet rightPushed = new BitSet();
            BitSet applyLater = new BitSet();

            for (int filterIdx = 0; filterIdx < theFilters.length; filterIdx++) {
                FilterPlanNode filter = theFilters[filterIdx];

                Set<Integer> lhsAssuredVars;
                Set<Integer> rhsAssuredVars;

                // A service join has a single argument, which plays the left side; its right set
                // is empty, so a filter with any assured variable can only be taken by the
                // argument.
                if (theJoin instanceof JoinPlanNode) {
                    lhsAssuredVars = ((JoinPlanNode)theJoin).getLeft().getAssuredVars();
                    rhsAssuredVars = ((JoinPlanNode)theJoin).getRight().getAssuredVars();
                } else {
                    lhsAssuredVars = ((ServiceJoinPlanNode)theJoin).getArg().getAssuredVars();
                    rhsAssuredVars = Collections.emptySet();
                }

                // push filter only if its vars are assured by one of the operands
                if(!Sets.difference(filter.getAssuredVars(), lhsAssuredVars).isEmpty() && !Sets.difference(filter.getAssuredVars(), rhsAssuredVars).isEmpty()) {
                    // A skipped filter sets no bit and stays pending in every successor. Example:
                    // a filter over vars {1,2} passes when the left assures {1,2,3}; it is skipped
                    // when the left assures {1} and the right {2}.
                    continue;
                }

                // The filter is costed as sitting on top of the whole join, and that costed node
                // is what the visitor then tries to move down.
                FilterPlanNode filterNode = theContext.getCosts().costOf(PlanNodes.filter(filter.getConstraint(), theJoin));

                PushFilterOnJoin pushFilterOnJoin = new PushFilterOnJoin(filterNode, theContext);

                // The rewritten plan returned here is discarded; only the side flags recorded by
                // the visitor are used, and createNode performs the actual rewrite later.
                TransformingPlanNodeVisitor.transform(filterNode.getArg(), pushFilterOnJoin);

                // can the filter still be applied to the remaining variables?
                boolean canApplyLater = Sets.difference(filter.getAssuredVars(), theRemainingVars).isEmpty();

                // A pushed filter also lands in applyLater when all its assured vars are still in
                // theRemainingVars; such a filter is kept pending by createNode and lets the
                // unfiltered sibling exist.
                if (pushFilterOnJoin.isLeftPushed()) {
                    leftPushed.set(filterIdx);

                    if (canApplyLater) {
                        applyLater.set(filterIdx);
                    }
                }

                if (pushFilterOnJoin.isRightPushed()) {
                    rightPushed.set(filterIdx);

                    if (canApplyLater) {
                        applyLater.set(filterIdx);
                    }
                }
            }

            // No filter won a push, so the plain successor is the only one.
            if (leftPushed.isEmpty() && rightPushed.isEmpty()) {
                // filters were skipped
                aSuccessors[0] = BranchAndBoundSearchNodeImpl.createNode(theContext, theNode, theJoin, theLeftIndex, theRightIndex);
            } else {
                // filter were applied
                aSuccessors[1] = BranchAndBoundSearchNodeImpl.createNode(theContext, theNode, theJoin, theLeftIndex,
                        theRightIndex, leftPushed, rightPushed, applyLater);

                // Slot 0 is created only if at least one pushed filter could also be applied
                // later; if none can, only the filtered successor is returned.
                if (!applyLater.isEmpty()) {
                    // filters were applied, but even if skipped, they can be applied later
                    aSuccessors[0] = BranchAndBoundSearchNodeImpl.createNode(theContext, theNode, theJoin, theLeftIndex, theRightIndex);
                }
            }
        } else {
            aSuccessors[0] = BranchAndBoundSearchNodeImpl.createNode(theContext, theNode, theJoin, theLeftIndex, theRightIndex);
        }
        return aSuccessors;

    }

    /**
     * Gets the list of final child nodes for the given search node computing the node's cost.
     * The remaining filters of the search node are applied on top of its plan node.
     *
     * @param theNode node to generate the final child nodes for
     * @param theExploredNodes a map of eligible nodes found during the search
     * @param theContext optimization contexts
     * @param theAllFiltersLeft true is no filters were applied yet to the sub-plans
     * @return a list with the final node, or an empty list if it was not added
     */
    protected static List<BranchAndBoundSearchNode> getFinalSearchNode(BranchAndBoundSearchNodeImpl theNode, ExploredSearchNodes theExploredNodes, OptimizationContext theContext, boolean theAllFiltersLeft) {
        boolean shouldUpdate = true;

        // With every filter still pending, the node is measured against the cheapest such node
        // seen so far; the first one becomes that reference and passes its own >= check.
        if (theAllFiltersLeft) {
            if (theExploredNodes.getBestUnfilteredNode()  == null) {
                // filterless node cost only calculated once
                theExploredNodes.setBestUnfilteredNode(theNode);
            }

            // Equal cost still passes. Example: a reference of 10.0 lets a node costing 10.0
            // through, while 10.5 returns an empty list.
            shouldUpdate = (theExploredNodes.getBestUnfilteredNode().getCost() >= theNode.getCost());
        }

        if (shouldUpdate) {
            // The plan is copied before the filters are wrapped around it, and the filters nest in
            // array order, so getFilters()[0] ends up innermost.
            PlanNode theFinalPlanNode = theNode.getPlanNode().copy();
            for (int i = 0; i < theNode.getFilters().length; i++) {
                theFinalPlanNode = PlanNodes.filter(theNode.getFilters()[i].getConstraint(), theFinalPlanNode);
            }

            // The return value is ignored; the constructor below recomputes costs from
            // theFinalPlanNode through updateCosts, so costing has to happen first.
            theContext.getCosts().costOf(theFinalPlanNode);

            BranchAndBoundSearchNode finalNode = new BranchAndBoundSearchNodeImpl(theNode, theFinalPlanNode);

            // If add returns finalNode itself, no node is returned; any other result returns
            // finalNode and, in the all-filters-left case, makes theNode the new reference for the
            // cost check.
            if (theExploredNodes.add(finalNode) == finalNode) {
                return Collections.emptyList();
            } else {
                if (theAllFiltersLeft) {
                    theExploredNodes.setBestUnfilteredNode(theNode);
                }
                return List.of(finalNode);
            }
        }

        return Collections.emptyList();
    }


    /**
     * Trial visitor for one filter: it builds costed variants of a join with the filter pushed
     * left, right or to both sides and returns the cheapest. Two flags record which side the
     * winning variant used. getFilteredSuccessor creates a fresh instance per filter, so the flags
     * never carry over between filters.
     */
    private static class PushFilterOnJoin extends PushSingleFilter {
        private boolean mLeftPushed = false;
        private boolean mRightPushed = false;

        protected PushFilterOnJoin(FilterPlanNode theFilter, OptimizationContext theCxt) {
            super(theFilter, theCxt);
        }

        public boolean isLeftPushed() {
            return mLeftPushed;
        }

        public boolean isRightPushed() {
            return mRightPushed;
        }

        /**
         * Every variant below sets its cardinality explicitly through accountForFilter, so costing
         * runs only on nodes whose cardinality is already known.
         */
        @Override
        protected <T extends PlanNode> T costOf(T node) {
            assert node.getCardinality().isKnown();

            return getCosts().costOf(node);
        }

        @Override
        protected PlanNode transform(JoinPlanNode node) {
            // The baseline keeps the filter above the join; a pushed variant has to beat it
            // through pickCheapest.
            PlanNode cheapest = defaultTransform(node);

            JoinPlanNode leftPushed = null;
            if (mJoinLeftPushCondition.test(node)) {
                leftPushed = costOf(node.toBuilder()
                                        .left(transform(node.getLeft()))
                                        .cardinality(accountForFilter(node))
                                        .build());

                cheapest = pickCheapest(cheapest, leftPushed);

                // The flag compares by identity, so it is true only when the pick returned the
                // left-pushed variant itself.
                mLeftPushed = (leftPushed == cheapest);
            }
            // Right pushing is never tried for DirectHash or Bind joins, so for those only the
            // left flag can be set.
            if (node.getJoinType() != JoinType.DirectHash && node.getJoinType() != JoinType.Bind) {
                if (mJoinRightPushCondition.test(node)) {
                    JoinPlanNode rightPushed = costOf(node.toBuilder()
                                                          .right(transform(node.getRight()))
                                                          .cardinality(accountForFilter(node))
                                                          .build());

                    cheapest = pickCheapest(cheapest, rightPushed);

                    mRightPushed = rightPushed == cheapest;

                    // The both-sides variant reuses the operands already transformed for the
                    // single-side variants instead of transforming again; if it wins, both flags
                    // are set.
                    if (leftPushed != null) {
                        JoinPlanNode bothPushed = costOf(node.toBuilder()
                                                             .left(leftPushed.getLeft())
                                                             .right(rightPushed.getRight())
                                                             .cardinality(accountForFilter(node))
                                                             .build());

                        cheapest = pickCheapest(cheapest, bothPushed);

                        if (cheapest == bothPushed) {
                            mLeftPushed = true;
                            mRightPushed = true;
                        }
                    }
                }
            }
            return cheapest;
        }

        @Override
        public PlanNode transform(ServiceJoinPlanNode node) {
            // Every service node's query must have a SPARQL body before any push is considered.
            boolean allSparqlBody = node.getServiceNodes()
                    .stream()
                    .map(ServicePlanNode::getQuery)
                    .allMatch(ServiceQuery::isBodySparqlQuery);

            // Push the filter into the argument only when all service body queries are SPARQL based
            if (allSparqlBody && (
                        (!node.isLeftOuter() && mUnaryPushCondition.test(node, node.getArg())) ||
                        (node.isLeftOuter() &&
                             node.getServiceNodes()
                                     .stream()
                                     .map(PlanNode::getAllVars)
                                     .allMatch(allVars -> PushFilters.canPushToInnerJoinArg(mFilter.vars(), node.getArg().getAssuredVars(), allVars))))) {
                // A service join can only take the filter in its argument, which counts as the
                // left side; the right flag stays false.
                mLeftPushed = true;
                return costOf(node.toBuilder()
                                  .arg(transform(node.getArg()))
                                  .cardinality(accountForFilter(node))
                                  .build());
            }

            return defaultTransform(node);
        }

        @Override
        protected PlanNode transform(PlanNode theNode) {
            // A sort is rebuilt with the transform applied to its argument, so the filter is
            // costed beneath the sort, the same placement applyFilter uses when the node is really
            // built.
            if (theNode instanceof SortPlanNode) {
                SortPlanNode.SortNodeBuilder builder = ((SortPlanNode)theNode).toBuilder();
                return costOf(builder.arg(defaultTransform(((SortPlanNode)theNode).getArg()))
                                      .build());
            }
            return defaultTransform(theNode);
        }
    }

    // sort filters based on the following criteria:
    // 1. Put filters with EXISTS first
    // 2. Order filters based on the estimated selectivity
    // 3. Use a deterministic tie-breaker based on the rendered expression
    protected static FilterPlanNode[] sortFilter(List<FilterPlanNode> theFilters, OptimizationContext theContext) {
        // Pairs each filter with its sort keys, so selectivity estimation and rendering run once
        // per filter rather than once per comparison.
        final class FilterCtx implements Comparable<FilterCtx> {
            final double selectivity;
            final FilterPlanNode filter;
            final boolean isExists;
            final int hash;

            public FilterCtx(FilterPlanNode theFilter,
                             double theSelectivity,
                             int theHash) {
                selectivity = theSelectivity;
                filter = theFilter;
                // A filter counts as EXISTS when an Exists occurs anywhere in its constraint, not
                // only at the top level.
                isExists = Expressions.find(filter.getConstraint(), e -> e instanceof Exists).isFound();
                hash = theHash;

            }

            @Override
            public int compareTo(FilterCtx o) {
                if (isExists && !o.isExists) {
                    return -1;
                } else if (!isExists && o.isExists) {
                    return 1;
                }

                // Ascending selectivity: 0.1 sorts before 0.5. Ties fall to the text hash; equal
                // hashes compare as 0, and the stable object sort then keeps their input order.
                int cmp = Doubles.compare(selectivity, o.selectivity);

                return cmp == 0 ? Doubles.compare(hash, o.hash) : cmp;
            }
        }

        FilterCtx[] aFilterCtxes = new FilterCtx[theFilters.size()];

        for (int i = 0; i < theFilters.size(); i++) {
            FilterPlanNode filter = theFilters.get(i);

            double selectivity = FilterSelectivityEstimator.estimateSelectivity(theContext.getReader(),
                    theContext.getPlanVarInfo(),
                    filter.getConstraint(),
                    theContext.getExecutionContext()
                            .getMonitor());

            // Hashing the rendered SPARQL text makes the order of equally selective filters
            // independent of their order in the input list.
            int hash = SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(theContext.getPlanVarInfo(), filter.getConstraint()).hashCode();

            aFilterCtxes[i] = new FilterCtx(filter, selectivity, hash);
        }

        Arrays.sort(aFilterCtxes);

        FilterPlanNode[] sortedFilters = new FilterPlanNode[aFilterCtxes.length];

        for (int i = 0; i < aFilterCtxes.length; i++) {
            sortedFilters[i] = aFilterCtxes[i].filter;
        }

        return sortedFilters;
    }
}
