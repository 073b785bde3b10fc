package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.cache.ReplaceConstantsNodeVisitor;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.ProfiledBatchOperator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.util.PlanNodeIsomorphism;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * The results of the profiling of a {@link com.selrobex.drasator.plan.Plan}.
 */
public class ProfilingResults {

    private final QueryMetrics mMetrics;

    private final RootProfilerData mRootProfilerData;

    /**
     * Keyed by node identity, not equals, so structurally equal nodes at different places in the
     * plan keep separate profiles.
     */
    private final IdentityHashMap<PlanNode, OperatorProfilerData> mOpProfilingData;

    /**
     * Maps an original plan node to the node it was dynamically rewritten into, also by identity.
     */
    private final IdentityHashMap<PlanNode, PlanNode> mDynamicPlanMapping;

    ProfilingResults(final RootProfilerData theRootData, final QueryMetrics theQueryMetrics) {
        mRootProfilerData = theRootData;
        mMetrics = theQueryMetrics;
        mOpProfilingData = new IdentityHashMap<>();
        mDynamicPlanMapping = new IdentityHashMap<>();
    }

    /**
     * Generates the final plan with all dynamic rewrites. An annotating visitor generates the final plan by checking dynamic rewrites of each node.
     * @param thePlan initial plan
     * @return annotated plan
     */
    public synchronized Plan generatePlan(final Plan thePlan) {
        // Optimization: most of time, do not re-write the plan
        if (mDynamicPlanMapping.isEmpty()) {
            // Returns the same plan instance when no rewrite was registered.
            return thePlan;
        }

        // The visitor also re-keys profiler data onto the replaced nodes, so it mutates both maps;
        // this is why the method is synchronized.
        final PlanNode transformed = TransformingPlanNodeVisitor.transform(thePlan.getNode(), new NodeVisitor());

        return Plan.copy(thePlan, transformed);
    }

    /**
     * Get the profiled performance results for a given {@link PlanNode}.
     *
     * @param theNode The node to get profile performance data for.
     * @return The profile performance results for the {@link PlanNode}.
     */
    public synchronized OperatorProfilerData getProfilerData(final PlanNode theNode) {
        return mOpProfilingData.get(theNode);
    }

    /**
     * @return The metrics results for the profiling execution.
     */
    public QueryMetrics getMetrics() {
        return mMetrics;
    }

    /**
     * Return the overall execution results for the query.
     *
     * @return The overall execution results for the query.
     */
    public RootProfilerData getRootProfilerData() {
        return mRootProfilerData;
    }

    /**
     * Return the profiling results for a query operator.
     *
     * @param node Node for which to return profiling results
     * @return The profiled results for the query operator.
     */
    OperatorProfilerData getOperatorProfilerData(final PlanNode node) {
        return mOpProfilingData.get(node);
    }

    /**
     * Maps a {@link PlanNode} to an {@link Operator}
     *
     * @param theNode     Node to be mapped
     * @param theOperator Operator to add profiling
     * @return ProfiledOperator which you must use to wrap theOperator
     */
    public synchronized ProfiledOperator mapProfiledRowOp(final PlanNode theNode, final Operator theOperator) {
        Preconditions.checkNotNull(theNode);

        // If the node was already mapped, the new wrapper keeps accumulating into the existing
        // data instead of starting over.
        final OperatorProfilerData old = mOpProfilingData.get(theNode);
        final ProfiledOperator newOperator = old == null ? new ProfiledOperator(theOperator) : new ProfiledOperator(theOperator, old);

        mOpProfilingData.put(theNode, newOperator.getProfilerData());

        return newOperator;
    }

    /**
     * Maps a {@link PlanNode} to an {@link com.selrobex.drasator.plan.eval.vector.BatchOperator}
     *
     * @param theNode     Node to be mapped
     * @param theOperator Batch operator to add profiling
     * @return ProfiledBatchOperator which you must use to wrap theOperator
     */
    public synchronized ProfiledBatchOperator mapProfiledBatchOp(final PlanNode theNode, final BatchOperator theOperator) {
        Preconditions.checkNotNull(theNode);

        final OperatorProfilerData old = mOpProfilingData.get(theNode);
        final ProfiledBatchOperator newOperator = old == null ? new ProfiledBatchOperator(theOperator) : new ProfiledBatchOperator(theOperator, old);

        mOpProfilingData.put(theNode, newOperator.getProfilerData());
        return newOperator;
    }

    synchronized void removeDynamicMapping(final PlanNode theNode) {
        mDynamicPlanMapping.remove(theNode);
    }

    /**
     * Registers that a sub-plan has been dynamically replanned/rewritten.
     * Remaps operators profilers from the old nodes to the new ones.
     *
     * @param theFrom Old node to replace
     * @param theTo   New node to be used
     */
    public synchronized void addDynamicMapping(final PlanNode theFrom, final PlanNode theTo) {
        // The first rewrite of a node is recorded as is. A later rewrite is kept only if it
        // matches the previous one once constants are ignored. In that case each node's profile
        // moves to its counterpart so statistics accumulate across rewrites. Otherwise the mapping
        // is dropped and the original node is used again.
        final PlanNode oldMapped = mDynamicPlanMapping.get(theFrom);

        if (oldMapped != null) {
            if (equivalent(oldMapped, theTo)) {
                mDynamicPlanMapping.put(theFrom, theTo);

                final Map<PlanNode, PlanNode> matching = MatchingNodesVisitor.map(oldMapped, theTo);
                for (final Map.Entry<PlanNode, PlanNode> mapped : matching.entrySet()) {
                    // May be null if the matched node never got an operator; the null is stored
                    // and reads back the same as a missing entry.
                    final OperatorProfilerData data = mOpProfilingData.get(mapped.getKey());

                    // Only checked when assertions are enabled.
                    assert mapped.getKey().getClass().equals(mapped.getValue().getClass()) : "Classes for dynamically mapped plan nodes must be equal";

                    mOpProfilingData.put(mapped.getValue(), data);
                }
            }
            else {
                mDynamicPlanMapping.remove(theFrom);
            }
        }
        else {
            mDynamicPlanMapping.put(theFrom, theTo);
        }
    }

    /**
     * Every constant is replaced by this one shared value, so plans that differ only in constant
     * values compare as isomorphic.
     */
    private static final Constant PLACEHOLDER = Expressions.constant("");

    /**
     * Shared static visitor; the mapping function ignores the original constant.
     */
    private static final ReplaceConstantsNodeVisitor PLACEHOLDER_REPLACER = new ReplaceConstantsNodeVisitor(new MemoryMappingDictionary(), c -> PLACEHOLDER);

    /**
     * Returns true if its two parameters are equivalent and false otherwise.
     * Both nodes are compared for isomorphism after their constants have been
     * replaced by a placeholder.
     *
     * @param theFirst  argument to equals
     * @param theSecond argument to equals
     * @return true if its two parameters are equivalent and false otherwise
     */
    private static boolean equivalent(final PlanNode theFirst, final PlanNode theSecond) {
        // A null node is never equivalent to anything, including another null.
        if (theFirst == null || theSecond == null) {
            return false;
        }

        // Replace constants by placeholders in dynamic subqueries for comparison
        final PlanNode firstTransformed = TransformingPlanNodeVisitor.transform(theFirst, PLACEHOLDER_REPLACER);
        final PlanNode secondTransformed = TransformingPlanNodeVisitor.transform(theSecond, PLACEHOLDER_REPLACER);

        // Use plan nodes transformed equals
        return PlanNodeIsomorphism.isIsomorphic(firstTransformed, secondTransformed);
    }

    /**
     * Unwraps any chain of hint nodes; a null or non-hint node is returned unchanged.
     */
    public static PlanNode bypassHints(PlanNode node) {
        while (node instanceof HintNode) {
            node = ((HintNode) node).getArg();
        }
        return node;
    }

    /**
     * Visitor regenerating the initial {@link PlanNode} plan, swapping in the nodes
     * recorded in {@link #mDynamicPlanMapping}.
     */
    private class NodeVisitor extends TransformingPlanNodeVisitor {

        /**
         * If the node has its own profile, the profile is copied onto the transformed instance so
         * lookups by identity still find it. Otherwise a dynamically rewritten node replaces the
         * transformed one and brings its own profile.
         */
        private PlanNode updateOperatorMapping(final PlanNode theNode, final PlanNode theTransformed) {
            PlanNode newNode = theTransformed;

            OperatorProfilerData pdata = mOpProfilingData.get(theNode);
            if (pdata == null) {
                final PlanNode mapped = mDynamicPlanMapping.get(theNode);

                // Look if the node has been dynamically rewritten.
                if (mapped != null) {
                    pdata = mOpProfilingData.get(mapped);
                    newNode = mapped;
                }
            }

            if (pdata != null) {
                mOpProfilingData.put(newNode, pdata);
            }

            return newNode;
        }

        /**
         * Leaf nodes are swapped for their rewritten form, if any.
         */
        @Override
        protected PlanNode defaultTransform(final PlanNode node) {
            // Swap dynamic nodes
            return mDynamicPlanMapping.getOrDefault(node, node);
        }

        @Override
        protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
            final PlanNode transformed = super.unaryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode transform(final JoinPlanNode join) {
            return updateOperatorMapping(join, super.transform(join));
        }

        @Override
        protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
            final PlanNode transformed = super.binaryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode naryTransform(final NaryPlanNode theNode) {
            final PlanNode transformed = super.naryTransform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            // Wrapped in a Root so an EXISTS that is the whole constraint has a parent that can
            // replace it.
            final Root root = new Root(theNode.getConstraint());
            root.accept(new ExpressionVisitor());

            final FilterPlanNode.FilterPlanNodeBuilder builder = theNode.toBuilder()
                .arg(theNode.getArg())
                .constraint(root);

            // The first build only feeds unaryVisit, which updates the builder; the second build
            // picks up those updates.
            unaryVisit(builder.build(), builder);

            return updateOperatorMapping(theNode, builder.build());
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            final ExpressionVisitor visitor = new ExpressionVisitor();
            final ImmutableMap.Builder<Integer, Expression> bindingsBuilder = ImmutableMap.builder();

            theNode.getBindings().forEach((variable, expr) -> {
                final Root root = new Root(expr);
                root.accept(visitor);
                // Read back from the Root because the visitor may have replaced the top-level
                // expression.
                bindingsBuilder.put(variable, root.getArg());
            });

            final BindPlanNode.BindPlanNodeBuilder nodeBuilder = theNode.toBuilder()
                .arg(theNode.getArg())
                .bindAll(bindingsBuilder.build());

            unaryVisit(nodeBuilder.build(), nodeBuilder);

            return updateOperatorMapping(theNode, nodeBuilder.build());
        }

        @Override
        protected PlanNode transform(final PropertyPathPlanNode theNode) {
            final PlanNode transformed = super.transform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            final PlanNode transformed = super.transform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }

        @Override
        protected PlanNode transform(final ServiceJoinPlanNode theNode) {
            final PlanNode transformed = super.transform(theNode);
            return updateOperatorMapping(theNode, transformed);
        }
    }

    /**
     * Replaces the plans of EXISTS expressions by their dynamically rewritten and regenerated form.
     */
    private class ExpressionVisitor extends ParentAwareExpressionVisitor {

        @Override
        public void visit(final Exists theExpr) {
            // Subplans inside EXISTS are not reached by the plan visitor. A whole-subplan rewrite
            // is swapped in first, then nested rewrites are applied recursively.
            PlanNode transformed = mDynamicPlanMapping.getOrDefault(theExpr.getNode(), theExpr.getNode());
            transformed = TransformingPlanNodeVisitor.transform(transformed, new NodeVisitor());

            getParent().replaceArg(theExpr, Expressions.exists(transformed));
        }
    }

    /**
     * Matches nodes from two equal query plans.
     *
     */
    static class MatchingNodesVisitor extends BasePlanNodeVisitor {

        /**
         * Node of the first tree to its counterpart in the second tree, by identity.
         */
        private final IdentityHashMap<PlanNode, PlanNode> mNodes = new IdentityHashMap<>();

        /**
         * Counterpart of the node currently visited; both trees are walked in lockstep.
         */
        private PlanNode mCurr;

        /**
         * Callers must pass two trees of the same shape; node classes are compared only by
         * assertions.
         */
        public static Map<PlanNode, PlanNode> map(final PlanNode theOld, final PlanNode theNew) {
            final MatchingNodesVisitor visitor = new MatchingNodesVisitor(theNew);

            theOld.accept(visitor);

            return visitor.mNodes;
        }

        private MatchingNodesVisitor(final PlanNode theOther) {
            mCurr = theOther;
        }

        @Override
        protected void defaultVisit(final PlanNode theNode) {
            assert theNode.getClass().equals(mCurr.getClass());
            mNodes.put(theNode, mCurr);
        }

        @Override
        protected void unaryVisit(final UnaryPlanNode theNode) {
            defaultVisit(theNode);
            // A unary node without an argument ends the walk on this branch.
            if (theNode.getArg() != null) {
                final UnaryPlanNode oldCurr = (UnaryPlanNode) mCurr;

                mCurr = oldCurr.getArg();
                theNode.getArg().accept(this);

                mCurr = oldCurr;
            }
        }

        @Override
        protected void binaryVisit(final BinaryPlanNode theNode) {
            final BinaryPlanNode oldCurr = (BinaryPlanNode) mCurr;
            defaultVisit(theNode);

            // If the left children do not match, the children are taken as swapped and paired
            // crosswise.
            if (ProfilingResults.equivalent(oldCurr.getLeft(), theNode.getLeft())) {
                mCurr = oldCurr.getLeft();
                theNode.getLeft().accept(this);

                mCurr = oldCurr.getRight();
                theNode.getRight().accept(this);
            }
            else {
                mCurr = oldCurr.getRight();
                theNode.getLeft().accept(this);

                mCurr = oldCurr.getLeft();
                theNode.getRight().accept(this);
            }

            // Restored so the parent's sibling visits see the parent's counterpart.
            mCurr = oldCurr;
        }

        @Override
        protected void naryVisit(final NaryPlanNode theNode) {
            final NaryPlanNode oldCurr = (NaryPlanNode) mCurr;
            assert theNode.getChildNodes().size() == oldCurr.getChildNodes().size();

            defaultVisit(theNode);

            // Each match is removed so duplicate children pair one to one, first match first.
            // Children with no equivalent get no mapping.
            final List<PlanNode> aChildren = Lists.newArrayList(theNode.getChildNodes());

            for (final PlanNode aChild : oldCurr.getChildNodes()) {
                mCurr = aChild;

                Iterator<PlanNode> aIter = aChildren.iterator();

                while (aIter.hasNext()) {
                    final PlanNode aNode = aIter.next();

                    if (ProfilingResults.equivalent(mCurr, aNode)) {
                        aNode.accept(this);
                        aIter.remove();

                        break;
                    }
                }
            }

            mCurr = oldCurr;
        }
    }
}
