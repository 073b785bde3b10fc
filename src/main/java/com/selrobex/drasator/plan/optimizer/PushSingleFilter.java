/*
 * Tries to place one filter deeper in the plan below it, keeping a placement only where the cost
 * model finds it cheaper than leaving the filter on top. push builds a visitor for the filter and
 * transforms the filter's input. Each node-specific transform builds a candidate with the filter
 * wrapped on top via defaultTransform, builds candidates with the filter pushed into eligible
 * inputs through recursive transform, and keeps the cheapest via pickCheapest. Every candidate's
 * cardinality is scaled by the filter's estimated selectivity and costed by costOf. Push
 * conditions from PushFilters decide which inputs may receive the filter.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.FilterSelectivityEstimator;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Attempts to push a single filter down.
 *
 * @see PushFilters
 */
class PushSingleFilter extends TransformingPlanNodeVisitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(PushSingleFilter.class);

    /**
     * Filter being pushed; only its constraint is reused when new filter nodes are built.
     */
    protected final FilterPlanNode mFilter;
    /**
     * True when the constraint contains an EXISTS anywhere; such filters are costed with the
     * general costOf instead of the single-filter expression cost.
     */
    private final boolean mIsExists;
    /**
     * selectivity estimate for the filter
     */
    private final double mSelectivity;
    /**
     * accuracy of the filter's cardinality estimate; used to proxy the accuracy of the selectivity estimate
     */
    private final Accuracy mAccuracy;
    protected final OptimizationContext mOptimizationContext;

    // operator specific predicates when to push the filter
    protected final Predicate<PlanNode> mPushCondition;
    /**
     * Tests a unary node together with its argument to decide whether the filter may move below
     * that node.
     */
    protected final BiPredicate<UnaryPlanNode, PlanNode> mUnaryPushCondition;
    /**
     * Decide whether the filter may go into the left or right input of a binary join.
     */
    protected final Predicate<JoinPlanNode> mJoinLeftPushCondition;
    protected final Predicate<JoinPlanNode> mJoinRightPushCondition;

    protected PushSingleFilter(FilterPlanNode theFilter, OptimizationContext theCxt) {
        // Both cardinalities must be known because accountForFilter and costOf read them.
        assert theFilter.getCardinality().isKnown();
        assert theFilter.getArg().getCardinality().isKnown();
        // filter should not increase cardinality
        assert theFilter.getArg().getCardinality().value() >= theFilter.getCardinality().value();

        mFilter = theFilter;
        mIsExists = Expressions.find(mFilter.getConstraint(), Expressions.is(Exists.class)).isFound();
        // Selectivity is estimated once per filter and then applied to every candidate placement.
        mSelectivity = FilterSelectivityEstimator.estimateSelectivity(theCxt.getReader(),
                                                                      theCxt.getPlanVarInfo(),
                                                                      theFilter.getConstraint(),
                                                                      theCxt.getExecutionContext().getMonitor());
        mAccuracy = theFilter.getCardinality().accuracy();
        mOptimizationContext = theCxt;
        mPushCondition = PushFilters.getStrictPushCondition(theFilter);
        mUnaryPushCondition = PushFilters.getUnaryPushCondition(theFilter);
        mJoinLeftPushCondition = PushFilters.getJoinLeftPushCondition(theFilter);
        mJoinRightPushCondition = PushFilters.getJoinRightPushCondition(theFilter);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Initial plan:\n{}", PlanUtil.toString(theFilter));
        }
    }

    /**
     * Transforms the filter's input rather than the filter, so the result replaces the whole
     * filter node, with the filter reappearing wherever the visitor placed it.
     */
    static PlanNode push(FilterPlanNode theFilter, OptimizationContext theCxt) {
        try {
            PlanNode result = TransformingPlanNodeVisitor.transform(theFilter.getArg(), new PushSingleFilter(theFilter, theCxt));
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("After pushing filter:\n{}", PlanUtil.toString(result));
            }
            return result;
        }
        catch (IllegalStateException e) {
            // An IllegalStateException abandons pushing and returns the original filter, leaving
            // the plan as it was.
            LOGGER.warn("Error during filter push optimization", e);
            return theFilter;
        }
    }


    @Override
    protected PlanNode defaultTransform(PlanNode node) {
        // Candidate with the filter kept directly above node. Example: node cardinality 1000 and
        // selectivity 0.1 give 100.
        return costOf(PlanNodes.filter()
                .arg(node)
                .constraint(mFilter.getConstraint())
                .cardinality(accountForFilter(node))
                .build());
    }

    protected PlanNode transform(PlanNode theNode) {
        // Recursing through this same visitor lets a pushed filter keep descending, each level
        // again choosing between on-top and pushed placement.
        return TransformingPlanNodeVisitor.transform(theNode, this);
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode node) {
        // Property path nodes never receive the filter below them.
        return defaultTransform(node);
    }

    @Override
    protected PlanNode unaryTransform(UnaryPlanNode node) {
        // Unary nodes without a specific handler keep the filter above them.
        return defaultTransform(node);
    }

    /**
     * Return the node with its cost computed for the filter.
     */
    protected <T extends PlanNode> T costOf(T node) {
        assert node.getCardinality().isKnown();
        // Returns the node with a cost; the visitor then compares these costs in pickCheapest.
        return mIsExists ? getCosts().costOf(node) : getCosts().getSingleFilterExpressionCost(node, mFilter.getConstraint());
    }

    protected Costs getCosts() {
        return mOptimizationContext.getCosts();
    }

    /**
     * return the node that is cheaper: previous (current or un-pushed input) vs. next (pushed)
     */
    protected PlanNode pickCheapest(PlanNode previous, PlanNode next) {
        assert PlanNodes.isKnownCost(next.getCost());
        assert PlanNodes.isKnownCost(previous.getCost());
        // Strict comparison: on equal cost the un-pushed previous node wins.
        if (next.getCost() < previous.getCost()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Filter pushed:\n{}\nis less expensive than\n{}", PlanUtil.toString(next), PlanUtil.toString(previous));
            }
            return next;
        }
        else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Filter NOT pushed:\n{}\nis more expensive than\n{}", PlanUtil.toString(next), PlanUtil.toString(previous));
            }
            return previous;
        }
    }

    protected Cardinality accountForFilter(PlanNode node) {
        // Example: cardinality 200 with selectivity 0.25 gives 50; the accuracy is the less
        // accurate of the filter's and the node's.
        return Cardinality.of(node.getCardinality().value() * mSelectivity,
                              Accuracy.takeLessAccurate(mAccuracy, node.getCardinality().accuracy()));
    }

    private PlanNode unaryPush(UnaryPlanNode node) {
        // The on-top candidate is always built, so it is the result when the condition fails or
        // pushing costs no less.
        PlanNode filterOnTop = defaultTransform(node);
        if (mUnaryPushCondition.test(node, node.getArg())) {
            // The node's own cardinality is also scaled, since the filter now sits below it and
            // its output shrinks accordingly.
            PlanNode pushed = costOf((UnaryPlanNode) node.toBuilder()
                                                         .arg(transform(node.getArg()))
                                                         .cardinality(accountForFilter(node))
                                                         .build());
            return pickCheapest(filterOnTop, pushed);
        }
        return filterOnTop;
    }

    @Override
    protected PlanNode binaryTransform(BinaryPlanNode node) {
        // Binary nodes without a specific handler keep the filter above them.
        return defaultTransform(node);
    }

    @Override
    protected PlanNode transform(JoinPlanNode node) {
        PlanNode cheapest = defaultTransform(node);
        JoinPlanNode leftPushed = null;

        // Each candidate is compared with the best so far, starting from the filter on top.
        if (mJoinLeftPushCondition.test(node)) {
            leftPushed = costOf(node.toBuilder()
                    .left(transform(node.getLeft()))
                    .cardinality(accountForFilter(node))
                    .build());
            cheapest = pickCheapest(cheapest, leftPushed);
        }

        // The right side is never tried for DirectHash or Bind joins; otherwise a right-pushed
        // candidate, and when left pushing also applied, a both-sides candidate reusing the
        // already rewritten inputs, are compared too.
        if (node.getJoinType() != JoinType.DirectHash &&
            node.getJoinType() != JoinType.Bind &&
            mJoinRightPushCondition.test(node)) {
            JoinPlanNode rightPushed = costOf(node.toBuilder()
                    .right(transform(node.getRight()))
                    .cardinality(accountForFilter(node))
                    .build());

            cheapest = pickCheapest(cheapest, rightPushed);
            if (leftPushed != null) {
                JoinPlanNode bothPushed = costOf(node.toBuilder()
                        .left(leftPushed.getLeft())
                        .right(rightPushed.getRight())
                        .cardinality(accountForFilter(node))
                        .build());
                cheapest = pickCheapest(cheapest, bothPushed);
            }
        }
        return cheapest;
    }

    @Override
    protected PlanNode naryTransform(NaryPlanNode node) {
        // Calls the base visitor's defaultTransform, not this class's override that wraps the
        // filter on top.
        return super.defaultTransform(node);
    }

    @Override
    protected PlanNode transform(NaryJoinPlanNode node) {
        PlanNode cheapest = defaultTransform(node);
        double lowest = cheapest.getCost();
        // Greedy over children in order: a child whose push is accepted stays pushed for the later
        // candidates, and a rejected child is restored before the next one.
        PlanNode[] children = node.getChildNodes().toArray(new PlanNode[0]);
        for (int i = 0; i < children.length; i++) {
            PlanNode child = children[i];
            if (mPushCondition.test(child)) {
                PlanNode newChild = transform(child);
                children[i] = newChild;
                NaryJoinPlanNode pushed = costOf(node.toBuilder()
                                                                        .children(children)
                                                                        .cardinality(accountForFilter(node))
                                                                        .build());
                // Uses <= so a tie favours pushing, unlike pickCheapest.
                if (pushed.getCost() <= lowest) {
                    cheapest = pushed;
                    lowest = pushed.getCost();
                }
                else {
                    children[i] = child;
                }
            }
        }
        return cheapest;
    }

    @Override
    public PlanNode transform(ScopeNode theNode) {
        // Scope nodes are expected to be gone before this pass runs; with assertions disabled it
        // falls back to naryTransform.
        assert false : "We should not call this optimizer before the join order phase";
        return naryTransform(theNode);
    }

    @Override
    public PlanNode transform(FilterPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    public PlanNode transform(BindPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    public PlanNode transform(UnnestPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    public PlanNode transform(SortPlanNode node) {
        // filtering below the sort keeps the same sort order
        return costOf(node.toBuilder()
                          .arg(transform(node.getArg()))
                          .cardinality(accountForFilter(node))
                          .build());
    }

    @Override
    public PlanNode transform(ServiceJoinPlanNode node) {
        // For an inner service join the unary condition decides; for a left outer one the filter
        // goes to the argument only if canPushToInnerJoinArg accepts it against every service
        // node's variables. When allowed the push is taken without a cost comparison.
        if ((!node.isLeftOuter() && mUnaryPushCondition.test(node, node.getArg())) ||
            (node.isLeftOuter() &&
             node.getServiceNodes()
                 .stream()
                 .map(PlanNode::getAllVars)
                 .allMatch(allVars -> PushFilters.canPushToInnerJoinArg(mFilter.vars(), node.getArg().getAssuredVars(), allVars)))) {
            return costOf(node.toBuilder()
                                                    .arg(transform(node.getArg(), this))
                                                    .cardinality(accountForFilter(node))
                                                    .build());
        } else {
            return defaultTransform(node);
        }
    }


    @Override
    public PlanNode transform(DistinctPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    public PlanNode transform(ProjectionPlanNode theNode) {
        return unaryPush(theNode);
    }


    @Override
    public PlanNode transform(MinusPlanNode node) {
        PlanNode filterOnTop = defaultTransform(node);
        // Only the left side of MINUS is considered; the right side only removes rows and never
        // receives the filter.
        if (mPushCondition.test(node.getLeft())) {
            MinusPlanNode leftPushed = costOf(node.toBuilder()
                    .left(transform(node.getLeft()))
                    .cardinality(accountForFilter(node))
                    .build());
            if (pickCheapest(filterOnTop, leftPushed) == leftPushed) {
                return leftPushed;
            }
        }
        return filterOnTop;
    }

    @Override
    public PlanNode transform(UnionPlanNode node) {
        // Delegate filter pushing onto the node's operands.
        ConstantOptimize filterOptimizer = new ConstantOptimize();

        // Add an equivalent FilterPlanNode with a copy of the constraint to each of its operands.
        PlanNode[] children = node.getChildNodes().stream()
                                  .map(n -> filterOptimizer.optimizeNode(PlanNodes.filter(mFilter.getConstraint().copy(), n),
                                                                         mOptimizationContext))
                                  .toArray(PlanNode[]::new);

        // Optimize any FilterPlanNode operands.  Intermediate outputs are discarded and not counted as costs
        for (int i = 0; i < children.length; i++) {
            // Only operands that are still filters are pushed further, each by a fresh push call
            // with its own visitor.
            if (children[i] instanceof FilterPlanNode) {
                // Gives the operand's filter node a cost before push rewrites it.
                getCosts().costOf(children[i]);
                children[i] = push((FilterPlanNode) children[i], mOptimizationContext);
            }
        }

        // total costs of the modified children
        return getCosts().costOf(PlanNodes.union(children));
    }


    @Override
    public PlanNode transform(ReasoningPlanNode theNode) {
        // Canonicalize reasoning nodes always keep the filter above them; other reasoning operator
        // types try pushing below like other unary nodes.
        if (theNode.getReasoningOpType() != ReasoningOperatorType.Canonicalize) {
            return unaryPush(theNode);
        }

        return defaultTransform(theNode);
    }
}
