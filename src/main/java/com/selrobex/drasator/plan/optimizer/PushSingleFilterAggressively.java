/*
 * Moves one filter's constraint as deep into the plan under it as the push rules allow, rebuilding
 * each node it passes through. push() runs a fresh instance over the filter's argument, and the
 * rebuilt argument replaces the whole filter node. The constructor gets its push predicates from
 * PushFilters. Each node-type override either recurses into the children those predicates accept,
 * or stops and calls placeFilterOn, which wraps the node in a new filter carrying the same
 * constraint and has it costed. A UNION gets a copy of the filter on every branch, and each branch
 * is pushed further by its own push() call.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Lists;

public class PushSingleFilterAggressively extends TransformingPlanNodeVisitor {
    /**
     * The filter being pushed; its constraint is reattached wherever the push stops, and for UNION
     * branches the whole node is rebuilt over each branch.
     */
    protected final FilterPlanNode mFilter;
    protected final OptimizationContext mOptimizationContext;

    /**
     * Built once from the filter. The strict condition is tested per child for the MINUS left
     * side, n-ary join children and scope joined children; the unary, join and service conditions
     * gate their own node kinds.
     */
    private final Predicate<PlanNode> mPushCondition;
    private final BiPredicate<UnaryPlanNode, PlanNode> mUnaryPushCondition;
    private final Predicate<JoinPlanNode> mJoinLeftPushCondition;
    private final Predicate<JoinPlanNode> mJoinRightPushCondition;
    final Predicate<ServicePlanNode> mServiceNodePushCondition;

    protected PushSingleFilterAggressively(FilterPlanNode theFilter, OptimizationContext theCxt) {
        mFilter = theFilter;
        mOptimizationContext = theCxt;
        mPushCondition = PushFilters.getStrictPushCondition(theFilter);
        mUnaryPushCondition = PushFilters.getUnaryPushCondition(theFilter);
        mJoinLeftPushCondition = PushFilters.getJoinLeftPushCondition(theFilter);
        mJoinRightPushCondition = PushFilters.getJoinRightPushCondition(theFilter);
        mServiceNodePushCondition = PushFilters.getServiceNodePushCondition(theFilter);
    }

    /**
     * Safe to use on any optimizer since filters only reduce data
     */
    public static PlanNode push(FilterPlanNode theFilter, OptimizationContext theCxt) {
        // Only the filter's argument is visited, never the filter itself, so the original filter
        // node does not survive; its constraint reappears only where a push stops.
        PushSingleFilterAggressively aOptimizer = new PushSingleFilterAggressively(theFilter, theCxt);
        theFilter.getArg().accept(aOptimizer);
        return aOptimizer.getNode();
    }

    /**
     * Node kinds without their own override stop the push, and the filter is placed directly above
     * them.
     */
    @Override
    protected PlanNode defaultTransform(PlanNode theNode) {
        return placeFilterOn(theNode);
    }

    /**
     * Binary nodes are not descended into here; joins and MINUS have their own overrides.
     */
    @Override
    protected PlanNode binaryTransform(BinaryPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(PropertyPathPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(ReasoningPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(MinusPlanNode theNode) {
        // Only the left side of MINUS can receive the filter; its right side only decides which
        // left rows are removed, so filtering it would change that decision.
        if (mPushCondition.test(theNode.getLeft())) {
            return theNode.toBuilder()
                          .left(transform(theNode.getLeft(), this))
                          .build();
        }
        return placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(HintNode theNode) {
        return unaryPush(theNode);
    }

    /**
     * Unary kinds not routed through unaryPush stop the push here.
     */
    @Override
    protected PlanNode unaryTransform(UnaryPlanNode theNode) {
        return placeFilterOn(theNode);
    }

    /**
     * pushIfPossible returns null when the unary condition rejects the parent/child pair, and the
     * filter then sits above the unary node itself.
     */
    private PlanNode unaryPush(UnaryPlanNode theNode) {
        PlanNode aArg = pushIfPossible(theNode, theNode.getArg());
        return aArg != null
               ? theNode.toBuilder().arg(aArg).build()
               : placeFilterOn(theNode);
    }

    /**
     * The two sides are tested independently, so the constraint can end up on both. A side that is
     * not pushed is kept as it was, and only when neither side accepts does the filter stay above
     * the join.
     */
    @Override
    protected PlanNode transform(JoinPlanNode theNode) {
        PlanNode aLeft = null,
                 aRight = null;
        if (mJoinLeftPushCondition.test(theNode)) {
            aLeft = transform(theNode.getLeft(), this);
        }
        // For a bind join the right side is not descended into; the filter is wrapped around the
        // right child as a whole.
        if (theNode.getJoinType() == JoinType.Bind) {
            if (mJoinRightPushCondition.test(theNode)) {
                aRight = placeFilterOn(theNode.getRight());
            }
        }
        else {
            if (mJoinRightPushCondition.test(theNode)) {
                aRight = transform(theNode.getRight(), this);
            }
        }

        if (aLeft == null && aRight == null) {
            return placeFilterOn(theNode);
        }

        return theNode.toBuilder()
                      .left(aLeft != null ? aLeft : theNode.getLeft())
                      .right(aRight != null ? aRight : theNode.getRight())
                      .build();
    }

    @Override
    protected PlanNode naryTransform(NaryPlanNode theNode) {
        // Only n-ary joins and scopes are handled here; any other n-ary node goes to the
        // superclass's n-ary handling.
        if (!(theNode instanceof NaryJoinPlanNode) && !(theNode instanceof ScopeNode)) {
            return super.naryTransform(theNode);
        }

        List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theNode.getChildNodes().size());
        boolean aPushed = false;
        // Each child that passes the strict condition gets its own copy of the push. For example,
        // with three children of which two pass, the filter goes into those two and the third is
        // kept unchanged.
        for (PlanNode aChild : theNode.getChildNodes()) {
            if (mPushCondition.test(aChild)) {
                aChildren.add(transform(aChild, this));
                aPushed = true;
            }
            else {
                aChildren.add(aChild);
            }
        }

        return aPushed
               ? theNode.toBuilder().children(aChildren).build()
               : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(ScopeNode theNode) {
        // The rebuilt child list is all scans first, copied without testing, then the joined
        // children, so scans never receive the filter.
        List<PlanNode> aChildren = Lists.newArrayListWithExpectedSize(theNode.getChildNodes().size());
        boolean aPushed = false;
        theNode.getScans().forEach(aChildren::add);
        for (PlanNode aChild : theNode.getJoined()) {
            if (mPushCondition.test(aChild)) {
                aChildren.add(transform(aChild, this));
                aPushed = true;
            }
            else {
                aChildren.add(aChild);
            }
        }

        return aPushed
               ? theNode.toBuilder().children(aChildren).build()
               : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(UnionPlanNode theNode) {
        // We try pushing the filter down into all elements of the UNION
        // Since this can only reduce the amount of data we get, it preserves
        // semantics
        // Optimize in case that we have some useless filters but preserve predicates for later filter pushing
        final ConstantOptimize filterOptimizer = new ConstantOptimize();
        // Each branch is wrapped in a full copy of the filter node, and ConstantOptimize may then
        // simplify or drop that filter for the branch before any further push.
        final PlanNode[] children = theNode.getChildNodes().stream()
                                           // push the filter into the child before we filterOptimize
                                           .map(node -> filterOptimizer.optimizeNode(mFilter.toBuilder().arg(node).build(), mOptimizationContext))
                                           .toArray(PlanNode[]::new);

        // Only branches still topped by a filter after constant optimization are pushed further,
        // each by a separate optimizer instance through push().
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof FilterPlanNode) {
                children[i] = push((FilterPlanNode) children[i], mOptimizationContext);
            }
        }

        // The union is always rebuilt and costed here, even when nothing moved, so placeFilterOn
        // is never used for a UNION.
        return mOptimizationContext.getCosts().costOf(PlanNodes.union(children));
    }

    @Override
    protected PlanNode transform(ServicePlanNode theNode) {
        // When the condition holds, the query is cast to PlanNodeBodyServiceQuery, so that cast
        // must succeed for every node the condition accepts.
        return mServiceNodePushCondition.test(theNode)
               ? pushFilterIntoServiceQuery(theNode, ((PlanNodeBodyServiceQuery) theNode.getQuery()))
               : placeFilterOn(theNode);
    }

    @Override
    protected PlanNode transform(BindPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    protected PlanNode transform(SortPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    protected PlanNode transform(DistinctPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    protected PlanNode transform(ProjectionPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    protected PlanNode transform(FilterPlanNode theNode) {
        return unaryPush(theNode);
    }

    @Override
    protected PlanNode transform(ServiceJoinPlanNode serviceJoinPlanNode) {
        // For the outer form, the filter may go into the required argument only if
        // canPushToInnerJoinArg accepts the filter's variables, the argument's assured variables
        // and the variables of every single service node.
        if (serviceJoinPlanNode.isLeftOuter()) { // Left outer join (like OPTIONAL)
            // Try to push it to left subtree.
            final boolean isPushed = serviceJoinPlanNode.getServiceNodes()
                                                        .stream()
                                                        .map(bp -> ((PlanNode) bp)
                                                                .getAllVars())
                                                        .allMatch(serviceJoinVars -> PushFilters.canPushToInnerJoinArg(mFilter.vars(),
                                                                                                                       serviceJoinPlanNode.getArg()
                                                                                                                                          .getAssuredVars(),
                                                                                                                       serviceJoinVars));
            if (isPushed) {
                // The argument is visited by this same instance, so the push continues through it
                // under the usual rules.
                final PlanNode newLeft = transform(serviceJoinPlanNode.getArg(), this);
                return serviceJoinPlanNode.toBuilder()
                                          .arg(newLeft)
                                          .build();
            }
            else {
                return placeFilterOn(serviceJoinPlanNode);
            }
        }
        else { // SERVICE join
            // The non-outer service join is pushed like any other unary node, through the unary
            // condition.
            return unaryPush(serviceJoinPlanNode);
        }
    }


    /**
     * Builds a new filter with the original constraint over the given node, so the caller's tree
     * is left untouched, and costs it with the context's cost model.
     */
    private PlanNode placeFilterOn(PlanNode theNode) {
        return mOptimizationContext.getCosts().costOf(PlanNodes.filter(mFilter.getConstraint(), theNode));
    }

    protected PlanNode pushFilterIntoServiceQuery(ServicePlanNode theNode, PlanNodeBodyServiceQuery theServiceQuery) {
        // The filter is wrapped around the service query's body as a whole; the body itself is not
        // visited.
        final PlanNodeBodyServiceQuery theNewBodyServiceQuery = theServiceQuery.replaceBody(PlanNodes.filter(mFilter.getConstraint(), theServiceQuery.body()));
        return mOptimizationContext.getCosts().costOf(theNode.toBuilder()
                                                             .query(theNewBodyServiceQuery)
                                                             .build());
    }

    /**
     * Returns null as the signal that nothing was pushed; unaryPush relies on this.
     */
    private PlanNode pushIfPossible(UnaryPlanNode theParent, PlanNode theChild) {
        if (mUnaryPushCondition.test(theParent, theChild)) {
            return transform(theChild, this);
        }
        return null;
    }
}
