/*
 * Decides which plan nodes go to the Barq batch engine, using two passes over a plan tree. Visitor
 * walks the tree children first and keeps one shared flag. Each visit overwrites that flag with
 * whether the whole subtree under the current node is supported, and records each node whose
 * subtree passes in an identity set. create then runs PruneVisitor over that same set, removing
 * leaf candidates whose parent chain does not continue into candidates; simple skips the pruning
 * pass. The resulting strategy answers translateAsBatchOp by looking up a node in the set by
 * reference.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectIdentityHashSet;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BaseParentAwarePlanNodeVisitor;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DirectHashJoinPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterializedHashJoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MergeJoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.ParameterizedScanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Implements the HybridTranslatorStrategy that determines when a plan node should be
 * evaluated by the Barq engine. It determines this by marking the FULL subplan with rooting
 * from the current node as supported or unsupported. Only if all nodes
 * in a subplan are supported will the Barq engine be used. For example, given the tree:
 *                      CompilerUnsupported
 *                             |
 *                        Supported1
 *                          /    \
 *           Supported2Unsupported2  Supported3
 *
 * Supported2Unsupported2 is unsupported because if the whole subplan starting from
 * Supported2Unsupported2 is not supported even when Supported2 on its own is supported.
 *
 * Supported1 is supported because all nodes in subplan 1 starting from Supported1 are
 * supported.
 */
class HeuristicHybridTranslatorStrategy implements HybridTranslatorStrategy {

    /**
     * Nodes to translate as batch operators, compared by reference, so a structurally equal but
     * distinct node object is not matched.
     */
    private final ObjectIdentityHashSet<PlanNode> mUseBarq;

    private HeuristicHybridTranslatorStrategy(ObjectIdentityHashSet<PlanNode> barkNodes) {
        mUseBarq = barkNodes;
    }

    /**
     * Runs only the marking pass, so candidate leaves are kept even under a parent that is not a
     * candidate; the result can differ from create for the same tree.
     */
    public static HeuristicHybridTranslatorStrategy simple(PlanNode theNode, Set<IndexOrder> indexOrders) {
        final Visitor v = new Visitor(indexOrders);
        theNode.accept(v);

        return new HeuristicHybridTranslatorStrategy(v.candidates());
    }

    static HeuristicHybridTranslatorStrategy create(PlanNode theNode, Set<IndexOrder> indexOrders) {
        final Visitor v = new Visitor(indexOrders);
        theNode.accept(v);

        // PruneVisitor removes entries from the very set the Visitor returned, which is why the
        // strategy built below from v.candidates() sees the pruned result; pruning must run after
        // marking has finished.
        final PruneVisitor p = new PruneVisitor(v.candidates());
        theNode.accept(p);

        return new HeuristicHybridTranslatorStrategy(v.candidates());
    }

    /**
     * Reference membership test, so it only answers true for node objects from the tree that was
     * passed to create or simple.
     */
    @Override
    public boolean translateAsBatchOp(PlanNode theNode) {
        return mUseBarq.contains(theNode);
    }

    /**
     * Marking pass. Each visit leaves mIsSupported holding the verdict for the subtree it just
     * visited, and parent visits read it right after visiting a child, so a child's verdict must
     * be copied out before the next child is visited.
     */
    private static class Visitor extends BasePlanNodeVisitor {

        private final Set<IndexOrder> mOrders;
        private final ObjectIdentityHashSet<PlanNode> mMayUseBark = new ObjectIdentityHashSet<>();
        /**
         * Starts true so that a leaf visited at the root, such as a ValuesPlanNode, which never
         * assigns it, reads as supported; most container visits reset it to true before visiting a
         * child for the same reason.
         */
        private boolean mIsSupported = true;

        public Visitor(Set<IndexOrder> theIndexOrders) {
            mOrders = theIndexOrders;
        }

        ObjectIdentityHashSet<PlanNode> candidates() {
            return mMayUseBark;
        }

        /**
         * Fallback for binary and unary node types with no dedicated visit: children are still
         * walked so supported subtrees below them get recorded, then the node itself is marked
         * unsupported.
         */
        @Override
        protected void binaryVisit(BinaryPlanNode theNode) {
            theNode.getLeft().accept(this);
            theNode.getRight().accept(this);
            this.defaultVisit(theNode);
        }

        @Override
        protected void unaryVisit(UnaryPlanNode theNode) {
            theNode.getArg().accept(this);
            this.defaultVisit(theNode);
        }

        /**
         * Visits every child even after one fails, so each child's own supported subtrees are
         * still recorded; the node counts as supported only when all children do, and with no
         * children the flag ends true.
         */
        @Override
        protected void naryVisit(final NaryPlanNode theNode) {
            boolean all = true;
            for (PlanNode aChild : theNode.getChildNodes()) {
                mIsSupported  = true;
                aChild.accept(this);
                all = all && mIsSupported ;
            }
            mIsSupported  = all;
        }

        @Override
        protected void defaultVisit(PlanNode theNode) {
            // Guards that no instance of a class listed in barqSupported falls through to this
            // fallback, since those types are handled by their own visit methods; checked only
            // when assertions are enabled.
            assert barqSupported.stream().noneMatch(c -> c.isInstance(theNode));
            mIsSupported = false;
        }

        @Override
        public void visit(ScanNode theNode) {
            // && binds tighter than ||, so this reads: not parameterized, and either a triple scan
            // or a binary scan whose order is not in mOrders; a binary scan on an order contained
            // in mOrders is unsupported.
            mIsSupported = !(theNode instanceof ParameterizedScanNode)
                    && (theNode.isTripleScan() || theNode.isBinaryScan() && !mOrders.contains(theNode.getOrder()));
            if (mIsSupported) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Childless node, added unconditionally; mIsSupported is left as the caller set it.
         */
        @Override
        public void visit(ValuesPlanNode theNode) {
            mMayUseBark.add(theNode);
        }

        @Override
        public void visit(DistinctPlanNode theNode) {
            mIsSupported = true;
            theNode.getArg().accept(this);
            if (mIsSupported) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(EmptyNode theNode) {
            mMayUseBark.add(theNode);
        }

        @Override
        public void visit(SingletonNode theNode) {
            mMayUseBark.add(theNode);
        }

        @Override
        public void visit(HintNode theNode) {
            mIsSupported = true;
            theNode.getArg().accept(this);
            if (mIsSupported) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Supported without inspecting any children.
         */
        @Override
        public void visit(MaterializedSolutionsPlanNode theNode) {
            mIsSupported = true;
            mMayUseBark.add(theNode);
        }

        /**
         * The argument is still visited so its supported subtrees are recorded, but the reduced
         * node and every node above it are unsupported.
         */
        @Override
        public void visit(ReducedPlanNode theNode) {
            theNode.getArg().accept(this);
            mIsSupported = false;
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            // A multiplexed projection is unsupported even when its argument is supported.
            mIsSupported  = mIsSupported  && !theNode.getProjection().isMultiplexed();
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(BindPlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            // A mutable holder is used because the lambda cannot assign a local; once one binding
            // contains a non-deterministic function the remaining bindings are not checked, and
            // that one binding makes the node unsupported.
            final MutableBoolean aZeroArgFunc = new MutableBoolean(false);
            theNode.getBindings().forEach((theVar, theExpr) -> {
                if (aZeroArgFunc.isFalse()) {
                    aZeroArgFunc.setValue(PlanUtil.containsNonDeterministicFunction(theExpr));
                }
            });
            mIsSupported  = mIsSupported  && aZeroArgFunc.isFalse();
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(SlicePlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(GroupPlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            // A negative sort key fails the single-variable test below.
            final int sortKey = theNode.getArg().getSortType().getSingleSortKey();
            // Streaming grouping only: either no group variables, or exactly one that equals the
            // argument's single sort key. For example group variables {3} over an argument sorted
            // on key 3 qualify, while {3, 5}, or {3} over key 4, do not.
            final boolean isStreaming = theNode.getGroupVars().isEmpty() ||
                    theNode.getGroupVars().size() == 1 && sortKey >= 0 && theNode.getGroupVars().contains(sortKey);
            mIsSupported  = mIsSupported  && isStreaming;
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(SortPlanNode theNode) {
            mIsSupported  = true;
            theNode.getArg().accept(this);
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Each side is visited with the flag reset, so both sub-verdicts are known before
         * deciding; the children's candidates are recorded even when the join itself is rejected.
         */
        @Override
        public void visit(MergeJoinPlanNode theNode) {
            mIsSupported  = true;
            theNode.getLeft().accept(this);
            final boolean left = mIsSupported ;
            mIsSupported  = true;
            theNode.getRight().accept(this);
            final boolean right = mIsSupported ;

            // Outer merge joins are never supported, whatever their children are.
            if (theNode.isOuter()) {
                mIsSupported  = false;
                return;
            }

            mIsSupported  = false;

            if (left && right) {
                mIsSupported  = true;
            } else if (!left && !right){
                // Neither input supported: the join is taken only when the smaller input exceeds
                // one million rows and the join output exceeds four times it. For example inputs
                // of 2,000,000 and 5,000,000 with 9,000,000 output pass, since 9,000,000 >
                // 8,000,000; any unknown cardinality leaves it unsupported.
                final Cardinality minCard = Cardinality.min(theNode.getLeft().getCardinality(),
                        theNode.getRight().getCardinality());
                if (theNode.getCardinality().isKnown() && minCard.isKnown()) {
                    mIsSupported  = minCard.value() > 1_000_000 && theNode.getCardinality().value() > minCard.value() * 4.0;
                }
            } else {
                // One is unsupported
                final Cardinality maxCard = Cardinality.max(theNode.getLeft().getCardinality(),
                        theNode.getRight().getCardinality());
                // Exactly one input supported: the output must exceed one million and also four
                // times the larger input. For example inputs of 500,000 and 3,000,000 with
                // 13,000,000 output pass because 13,000,000 > 12,000,000.
                if (theNode.getCardinality().isKnown() && maxCard.isKnown()) {
                    final double joinCard = theNode.getCardinality().value();
                    mIsSupported  = joinCard > 1_000_000 && joinCard > maxCard.value() * 4.0;
                }
            }
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Supported only when both inputs are; unlike the merge join, no cardinality exception
         * applies.
         */
        @Override
        public void visit(MaterializedHashJoinPlanNode theNode) {
            mIsSupported  = true;
            theNode.getLeft().accept(this);
            final boolean left = mIsSupported ;
            mIsSupported  = true;
            theNode.getRight().accept(this);
            final boolean right = mIsSupported ;
            mIsSupported  = left && right;

            if (left && right) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Used for the direct hash join: both sides are visited with the flag reset to true, and
         * the node qualifies only if both do.
         */
        private void doBinaryVisit(BinaryPlanNode theNode) {
            mIsSupported  = true;
            theNode.getLeft().accept(this);
            final boolean leftSupported = mIsSupported ;
            mIsSupported  = true;
            theNode.getRight().accept(this);
            mIsSupported  = mIsSupported  && leftSupported;
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(DirectHashJoinPlanNode theNode) {
            doBinaryVisit(theNode);
        }

        /**
         * Only the left side decides support. The right side is visited afterwards just so its own
         * subtrees get recorded, and the minus verdict is restored after that visit.
         */
        @Override
        public void visit(MinusPlanNode node) {
            mIsSupported  = true;
            node.getLeft().accept(this);
            // At least one variable must be assured on both sides, and the minus must be evaluated
            // by hash lookup or skip lookup.
            final Set<Integer> assuredShared = Sets.intersection(node.getLeft().getAssuredVars(),
                    node.getRight().getAssuredVars());
            if (mIsSupported  && !assuredShared.isEmpty() && (node.getEvaluation() == MinusPlanNode.Evaluation.HashLookup ||
                    node.getEvaluation() == MinusPlanNode.Evaluation.SkipLookup)) {
                mMayUseBark.add(node);
            } else {
                mIsSupported  = false;
            }
            final boolean minusSupported = mIsSupported ;
            node.getRight().accept(this);
            mIsSupported  = minusSupported;
        }

        /**
         * Qualifies only if every child subtree qualifies; the n-ary join below uses the same
         * rule.
         */
        @Override
        public void visit(UnionPlanNode theNode) {
            naryVisit(theNode);
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        @Override
        public void visit(NaryJoinPlanNode theNode) {
            naryVisit(theNode);
            if (mIsSupported ) {
                mMayUseBark.add(theNode);
            }
        }

        /**
         * Children are walked by the base visitor, then the scope node is marked unsupported.
         */
        @Override
        public void visit(ScopeNode theNode) {
            super.visit(theNode);
            mIsSupported = false;
        }

        /**
         * Only block-based evaluation is eligible, and then only if its path subplan is supported;
         * otherwise the path subplan is not visited at all.
         */
        @Override
        public void visit(PropertyPathPlanNode node) {
            if (node.getEvaluationInfo().isBlockBased()) {
                node.getPath().accept(this);
                if (mIsSupported) {
                    mMayUseBark.add(node);
                }
            } else {
                mIsSupported = false;
            }
        }

        /**
         * Update operations are unsupported, and their contents are not visited; the visits below
         * follow the same rule.
         */
        @Override
        public void visit(ClearPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(MovePlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(CopyPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(CreatePlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(AddPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(ModifyPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(LoadPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(InsertDataPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(DeleteDataPlanNode theNode) {
            mIsSupported = false;
        }

        @Override
        public void visit(UpdateSequencePlanNode theNode) {
            mIsSupported = false;
        }
    }

    /**
     * PruneVisitor determines which of the initial set of
     * supported nodes that have a root node that is unsupported.
     *  <pre>
     *            CompilerUnsupported
     *                   |
     *              Supported1
     *                /    \
     * Supported2Unsupported2  Supported3
     * </pre>
     *
     * Supported2Unsupported2 is unsupported because if the whole subplan starting from
     * Supported2Unsupported2 is not supported even when Supported2 on its own is supported.
     *
     * Supported1 is supported because all nodes in subplan 1 starting from Supported1 are
     * supported by BARQ.
     *
     */
    static class PruneVisitor extends BaseParentAwarePlanNodeVisitor {

        /**
         * The same identity set that Visitor built, so removals here change what the owning
         * strategy returns.
         */
        private final ObjectIdentityHashSet<PlanNode> mBarqCandidates;

        public PruneVisitor(ObjectIdentityHashSet<PlanNode> candidates) {
            mBarqCandidates = candidates;
        }

        /**
         * Walks mParentNodes in the order it yields them, skips Hint nodes, and counts candidates
         * up to the first parent that is not one. The leaf is kept only if that count is positive,
         * meaning the first non-Hint parent is a candidate; a leaf with no parents is kept, and
         * one whose parents are all Hint nodes is removed.
         */
        private boolean useBARQEngine(LeafNode theNode) {
            if (mParentNodes.isEmpty())
                return true;

            int cc = 0;
            for (PlanNode n : mParentNodes) {
                // Hint node is an extension of hybrid translation
                if (n.getType() == PlanNodeType.Hint) {
                    continue;
                }

                if (!mBarqCandidates.contains(n)) {
                    break;
                } else {
                    cc++;
                }
            }
            return cc > 0;
        }

        /**
         * Only leaf nodes are pruned; inner candidates stay in the set whatever their parents are.
         */
        @Override
        public void visit(ScanNode theNode) {
            if (!useBARQEngine(theNode)) {
                mBarqCandidates.remove(theNode);
            }
        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            if (!useBARQEngine(theNode)) {
                mBarqCandidates.remove(theNode);
            }
        }

        @Override
        public void visit(EmptyNode theNode) {
            if (!useBARQEngine(theNode)) {
                mBarqCandidates.remove(theNode);
            }
        }

        @Override
        public void visit(SingletonNode theNode) {
            if (!useBARQEngine(theNode)) {
                mBarqCandidates.remove(theNode);
            }
        }
    }
}
