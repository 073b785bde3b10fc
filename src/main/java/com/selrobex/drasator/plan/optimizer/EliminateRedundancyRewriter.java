package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Drops scope children that are already joined inside another child of the same scope.
 */
@OptionalOptimizer
class EliminateRedundancyRewriter extends AlgebraicRewriter {
    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
        Visitor v = new Visitor();
        theNode.accept(v);
        return v.getNode();
    }

    @Override
    public String name() {
        return "duplicates.eliminate";
    }

    private static final class Visitor extends OptimizingVisitor {
        @Override
        protected PlanNode transform(ScopeNode theScope) {
            // optimize children and create a map containing nested joined nodes mapped to the scope nodes containing them
            List<PlanNode> aChildren = Lists.newArrayList(theScope.getScans());
            Multimap<PlanNode, PlanNode> aJoinedMap = HashMultimap.create();
            for (PlanNode aChild : theScope.getJoined()) {
                PlanNode aOptimized = TransformingPlanNodeVisitor.transform(aChild, this);
                // Joined leaves are collected from the child before optimization, but they are
                // mapped to the optimized child that holds them.
                JoinedVisitor.findJoined(aChild).forEach(joined ->
                        aJoinedMap.put(joined, aOptimized)
                );
                aChildren.add(aOptimized);
            }

            // build new scope using the filtered children
            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder()
                                                          .clearNodes();
            // Keeps the original order of the surviving children.
            reduce(aChildren, aJoinedMap).forEach(aBuilder::join);
            return aBuilder.build();
        }

        /**
         * Removes redundant nodes in a scope, where nested nodes are joined to scope nodes
         */
        private Stream<PlanNode> reduce(List<PlanNode> theScopeNodes, Multimap<PlanNode, PlanNode> theNestedJoined) {
            // A child that is not found nested in any other child is always kept. A nested one
            // stays only if shouldRemain allows it.
            return theScopeNodes.stream()
                    .filter(n -> !theNestedJoined.keySet().contains(n)
                              || shouldRemain(n, theScopeNodes, theNestedJoined));
        }

        /**
         * Predicate to check if the given node should remain.
         */
        private boolean shouldRemain(PlanNode node, List<PlanNode> scope, Multimap<PlanNode, PlanNode> nestedJoined) {
            // get the scope nodes in which the given node is (deeply) nested and joined
            Collection<PlanNode> roots = nestedJoined.get(node);

            // only these types of nodes are candidates to be kept in the scope
            return (node instanceof ValuesPlanNode
                 || node instanceof BindPlanNode && ((BindPlanNode) node).getArg() instanceof SingletonNode)
               // check if there is another scope node sharing assured variables with the given node
               && scope.stream().anyMatch(n -> n != node &&
                                               // the other node is not itself nested in a joined subtree
                                               !nestedJoined.keySet().contains(n)
                                               // the other node does not contain the given node
                                               && !roots.contains(n) &&
                                               // check if variables are assured and joined
                                               !Sets.intersection(n.getAssuredVars(), node.getAssuredVars()).isEmpty());
        }

        /**
         * Finds all joined nodes in the given tree.
         */
        private static final class JoinedVisitor extends BasePlanNodeVisitor {
            private final PlanNode mRoot;
            private final Set<PlanNode> mJoined = Sets.newHashSet();

            JoinedVisitor(PlanNode theRoot) {
                mRoot = theRoot;
            }

            static Set<PlanNode> findJoined(PlanNode root) {
                JoinedVisitor visitor = new JoinedVisitor(root);
                root.accept(visitor);
                return visitor.mJoined;
            }

            @Override
            protected void defaultVisit(PlanNode theNode) {
                // The root is excluded, so a bare leaf child is never counted as nested in itself.
                if (theNode != mRoot && theNode instanceof LeafNode) {
                    mJoined.add(theNode);
                }
            }

            @Override
            protected void unaryVisit(UnaryPlanNode theNode) {
                // Other unary nodes are not descended into; only the node itself is checked.
                defaultVisit(theNode);
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                theNode.getArg().accept(this);
            }

            @Override
            public void visit(BindPlanNode theNode) {
                theNode.getArg().accept(this);
            }

            @Override
            public void visit(ScopeNode theNode) {
                theNode.getAllNodes().forEach(n -> n.accept(this));
            }

            @Override
            public void visit(UnionPlanNode theNode) {
                Iterator<PlanNode> children = theNode.getChildNodes().iterator();
                // Assumes at least one branch. A node counts only if every branch joins it, and
                // the loop stops early once the intersection is empty. A branch that is a bare
                // leaf yields an empty set because it is the root of its own search.
                Set<PlanNode> joined = findJoined(children.next());
                while (!joined.isEmpty() && children.hasNext()) {
                    joined.retainAll(findJoined(children.next())); // intersection of joined nodes
                }
                mJoined.addAll(joined);
            }

            @Override
            public void visit(MinusPlanNode theNode) {
                // Only the left side of MINUS produces rows.
                theNode.getLeft().accept(this);
            }

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                theNode.getLeft().accept(this);
                // The right side of an outer join is optional, so its leaves do not count as
                // joined.
                if(!theNode.isOuter()) {
                    theNode.getRight().accept(this);
                }
            }
        }
    }
}
