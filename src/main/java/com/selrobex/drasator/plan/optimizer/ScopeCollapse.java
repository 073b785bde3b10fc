/*
 * Rewrites a query plan bottom-up so that joins become ScopeNodes. Inner joins, n-ary joins and
 * the scan, singleton, empty and values leaves are turned into scopes through PlanNodes.scopeOf.
 * Unary operators such as filter, projection, slice or group are rebuilt around their transformed
 * arguments, with cardinality and cost copied over. Both entry points run the same visitor through
 * TransformingPlanNodeVisitor.transform, and the flag they pass decides whether optimizer-only
 * structure survives. The visitor keeps the ids of enclosing blocked bind joins while it walks
 * down, and that set is how a MaterializedSolutionsPlanNode is recognised as a Block.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.selrobex.drasator.query.hints.Hint;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collapse the joins of a plan into {@link ScopeNode}s.
 */
public final class ScopeCollapse {

    /**
     * Keeps optimizer nodes in place: sort nodes, Blocks of blocked bind joins and property path
     * start nodes stay, and joins are folded into scopes. A new visitor is created for every call,
     * so its join id set starts empty.
     */
    public static PlanNode collapse(PlanNode theNode) {
        return TransformingPlanNodeVisitor.transform(theNode, new ScopeCollapseVisitor(true));
    }

    /**
     * Collapses scopes in the given node but doesn't attempt to maintain scopes needed for optimization.
     * Note that it will remove the Blocks of blocked bind joins as well as sort nodes.
     */
    public static PlanNode collapseLogical(PlanNode theNode) {
        // With the flag off, a property path with start nodes also loses its evaluation info, and
        // its start nodes become a sibling in a scope unless they are a Block.
        return TransformingPlanNodeVisitor.transform(theNode, new ScopeCollapseVisitor(false));
    }

    /**
     * The visitor is stateful. Each override recurses with transform(child, this), so the single
     * id set is seen across the whole recursion of one walk.
     */
    public static class ScopeCollapseVisitor extends TransformingPlanNodeVisitor {

        /**
         * When true, optimizer-specific nodes are kept. When false, the logical rewriting drops
         * Blocks, sorts and path start-node evaluation info.
         */
        private final boolean mRespectOptimizerNodes;

        /**
         * Ids of BlockBindJoinPlanNodes whose subtrees are being transformed. An id is added on
         * entry to such a join and removed once the join's result is built, so isBlock matches
         * only Blocks beneath an enclosing blocked bind join.
         */
        private final Set<Object> mJoinIDs = new HashSet<>();

        public ScopeCollapseVisitor(boolean theRespectOptimizerNodes) {
            mRespectOptimizerNodes = theRespectOptimizerNodes;
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            // The filter node itself is kept, but its transformed argument is wrapped in a scope
            // and the rebuilt filter is wrapped in another. The filter therefore sits inside its
            // own scope, with its argument forming a separate scope below it.
            return
            PlanNodes.scopeOf(
            theNode.toBuilder()
                    .arg(PlanNodes.scopeOf(transform(theNode.getArg(), this)))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build());
        }

        @Override
        protected PlanNode transform(UnionPlanNode theNode) {
            // Each branch is transformed and wrapped in its own scope, and the union is wrapped in
            // one more, so joins from different branches land in separate scopes.
            return
            PlanNodes.scopeOf(
            theNode.toBuilder()
                    .children(theNode.getChildNodes().stream()
                                    .map(n -> PlanNodes.scopeOf(transform(n, this)))
                                    .collect(Collectors.toList()))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build());
        }

        @Override
        protected PlanNode transform(DescribePlanNode theNode) {
            // Describe, bind, order, distinct, reduced, projection, slice and group nodes are
            // rebuilt the same way: only the argument is transformed, and no scope is added around
            // the node itself.
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            // Track the plan node id of any joins which generate an id in order to be able to identify a Materialized plan node as
            // a Block. Note: there could be other reasons that a plan exposes a MaterializedSolutionsPlanNode.
            Object id = null;
            // The id is recorded before either side is transformed. A
            // MaterializedSolutionsPlanNode with the same id anywhere beneath this join, including
            // inside nested joins, is then treated as its Block.
            if (theNode instanceof BlockBindJoinPlanNode) {
                id = ((BlockBindJoinPlanNode) theNode).getId();
                if (id != null) {
                    mJoinIDs.add(id);
                }
            }

            // When optimizer nodes are not respected, a Block side of the join is dropped and only the other side is kept.
            if (!mRespectOptimizerNodes) {
                // The left side is checked first, so if both sides were Blocks, the right side
                // would be transformed and returned. In either case the join node, its cardinality
                // and its cost are discarded.
                if (isBlock(theNode.getLeft())) {
                    return transform(theNode.getRight(), this);
                }
                else if (isBlock(theNode.getRight())) {
                    return transform(theNode.getLeft(), this);
                }
            }

            // Outer joins keep their node, because their two sides are not interchangeable; each
            // side and the whole join are wrapped in scopes. Inner joins are replaced outright by
            // one scope built from the two transformed sides.
            final PlanNode result = theNode.isOuter() ?
            PlanNodes.scopeOf(
            theNode.toBuilder()
                    .left(PlanNodes.scopeOf(transform(theNode.getLeft(), this)))
                    .right(PlanNodes.scopeOf(transform(theNode.getRight(), this)))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build()) :
            PlanNodes.scopeOf(
            transform(theNode.getLeft(), this),
            transform(theNode.getRight(), this));

            // Removing the id after both sides are built stops a subtree elsewhere in the plan
            // from matching this join's Block id.
            if (id != null) {
                mJoinIDs.remove(id);
            }

            return result;
        }

        /**
         * Is the given plan node the Block of a blocked bind join currently being transformed
         *
         * @param node  the possible block node
         * @return true iff the plan node represents a block
         */
        protected boolean isBlock(PlanNode node) {
            // A node without an id, or whose id belongs to no enclosing blocked bind join, is not
            // a Block.
            if (!(node instanceof MaterializedSolutionsPlanNode)) {
                return false;
            }
            final Object id = ((MaterializedSolutionsPlanNode) node).getId();
            return id != null && mJoinIDs.contains(id);
        }

        @Override
        protected PlanNode transform(HintNode node) {
            // builder.getArg() is read back after unaryVisit, so the argument checked below comes
            // from the builder, while node.getArg() is still the original argument.
            final UnaryPlanNodeBuilder<?> builder = node.toBuilder();
            unaryVisit(node, builder);
            PlanNode arg = builder.getArg();
            // A hint node carrying only the group joins hint is dropped when its transformed argument
            // has collapsed to a leaf.
            final Map<String, Hint<?>> hints = node.hints();
            // All four conditions must hold: the hint map has exactly one entry, that entry is
            // keyed group.joins, the original argument was not a leaf, and the new argument is a
            // leaf once any scope is unwrapped. For example, a node with group.joins plus one
            // other hint has size 2 and is always rebuilt.
            if (hints.size() == 1 && hints.containsKey("group.joins") && !(node.getArg() instanceof LeafNode)
                && PlanNodes.nodeOrScopeUnwrapped(arg) instanceof LeafNode) {
                return arg;
            }
            else {
                return builder.build();
            }
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode theNode) {
            // The n-ary join node disappears entirely: its transformed children, in their original
            // order, become the members of one scope.
            return PlanNodes.scopeOf(
                        theNode.getChildNodes().stream().map(n -> transform(n, this)).collect(Collectors.toList()));
        }

        @Override
        protected PlanNode transform(MinusPlanNode theNode) {
            return
            theNode.toBuilder()
                    .left(transform(theNode.getLeft(), this))
                    .right(transform(theNode.getRight(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(OrderPlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(ReasoningPlanNode theNode) {
            // isBlock matches only MaterializedSolutionsPlanNodes, so this branch applies only
            // when this reasoning node is also one and its id belongs to an enclosing blocked bind
            // join. In that case cardinality and cost are not copied.
            if (!mRespectOptimizerNodes && isBlock(theNode)) {
                // A Block needs no scope to be maintained, so the sub-plan is replaced with a singleton node.
                return theNode.toBuilder()
                       .arg(PlanNodes.singleton())
                       .build();
            }
            else {
                return
                theNode.toBuilder()
                       .arg(transform(theNode.getArg(), this))
                       .cardinality(theNode.getCardinality())
                       .cost(theNode.getCost())
                        .build();
            }
        }

        @Override
        protected PlanNode transform(SortPlanNode theNode) {
            // The argument is transformed first in both modes, so dropping the sort in logical
            // mode still collapses everything beneath it.
            final PlanNode aArg = transform(theNode.getArg(), this);
            // Sort nodes are optimizer state; they are kept only when optimizer nodes are respected and
            // removed during logical plan rewriting.
            if (mRespectOptimizerNodes) {
                return theNode.toBuilder()
                        .arg(aArg)
                        .cardinality(theNode.getCardinality())
                        .cost(theNode.getCost())
                        .build();
            }
            else {
                return aArg;
            }
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // Existing scopes are rebuilt from their transformed members: the member list is
            // cleared, and each child, after transformation, is added back with join in the
            // original order. Every rebuilt scope has preserveContext set to false.
            final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder()
                                                               .clearNodes()
                                                               .preserveContext(false);
            theNode.getAllNodes().forEach(theChild -> aBuilder.join(transform(theChild, this)));

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(EmptyNode theNode) {
            // Empty, singleton and values leaves each become a scope of their own.
            return PlanNodes.scopeOf(theNode);
        }

        @Override
        protected PlanNode transform(SingletonNode theNode) {
            return PlanNodes.scopeOf(theNode);
        }

        @Override
        protected PlanNode transform(ScanNode theNode) {
            // The empty ScanNode array supplies no further members, so the resulting scope holds
            // this scan alone.
            return PlanNodes.scopeOf(theNode, new ScanNode[0]);
        }

        @Override
        protected PlanNode transform(DistinctPlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            // The start nodes are taken from the evaluation info and are not passed through this
            // visitor in either branch.
            final PlanNode startNodes = theNode.getEvaluationInfo().getPathStartNodes();
            // In logical mode, a path with start nodes is split in two. The path node keeps only
            // its transformed path, with default evaluation info. The start nodes vanish when they
            // are a Block of an enclosing blocked bind join; otherwise they become a second member
            // of a scope beside the path node.
            if (startNodes != null && !mRespectOptimizerNodes) {
                final PropertyPathPlanNode pp =
                theNode.toBuilder()
                        // The path evaluation strategy is reset since the start nodes are moved out of the path.
                        .evaluationInfo(PropertyPathEvaluationInfo.DEFAULT)
                        .path(transform(theNode.getPath(), this))
                        .cardinality(theNode.getCardinality())
                        .cost(theNode.getCost())
                        .build();
                if (isBlock(startNodes)) {
                    return pp;
                }
                else {
                    return PlanNodes.scopeOf(pp, startNodes);
                }
            }
            else {
                // When optimizer nodes are respected, or when there are no start nodes, the
                // evaluation info is kept and the rebuilt path node is wrapped in its own scope.
                return
                PlanNodes.scopeOf(
                theNode.toBuilder()
                        .path(transform(theNode.getPath(), this))
                        .cardinality(theNode.getCardinality())
                        .cost(theNode.getCost())
                        .build());
            }
        }

        @Override
        protected PlanNode transform(ReducedPlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {
            return
                    theNode.toBuilder()
                           .arg(transform(theNode.getArg(), this))
                           .cardinality(theNode.getCardinality())
                           .cost(theNode.getCost())
                           .build();
        }

        @Override
        protected PlanNode transform(SlicePlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(GroupPlanNode theNode) {
            return
            theNode.toBuilder()
                    .arg(transform(theNode.getArg(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(ValuesPlanNode theNode) {
            return PlanNodes.scopeOf(theNode);
        }

        @Override
        protected PlanNode transform(UpdateSequencePlanNode theNode) {
            // Each update is transformed and cast back to UpdatePlanNode. A transform that
            // returned another node type would fail here with ClassCastException.
            return
            theNode.toBuilder()
                    .updates(
                            theNode.getUpdates().stream()
                                    .map(theUpdatePlanNode -> (UpdatePlanNode) transform(theUpdatePlanNode, this))
                                    .collect(Collectors.toList()))
                    .build();
        }

        @Override
        protected PlanNode transform(ModifyPlanNode theNode) {
            // Only the where clause is transformed; the rest of the modify node is carried over by
            // its builder, and cardinality and cost are copied.
            return
            theNode.toBuilder()
                    .where(transform(theNode.getWhere(), this))
                    .cardinality(theNode.getCardinality())
                    .cost(theNode.getCost())
                    .build();
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // service nodes are not traversed
            return theNode;
        }

        @Override
        protected PlanNode transform(ServiceJoinPlanNode theNode) {
            // Delegates to the inherited unaryTransform instead of a custom rebuild.
            return unaryTransform(theNode);
        }
    }
}
