/*
 * The optimizer named "join.variables" looks for scopes whose join graph is not connected and
 * tries to make union branches assure a join variable. It does so by copying into each branch the
 * chain of nodes, found in an enclosing scope's join graph, that links the branch to a node using
 * that variable. The visitor keeps a stack of join graphs, one per enclosing scope, built from the
 * operators JoinedOperators reaches. optimizeChild clears that stack before descending into
 * anything that is not a join, union, filter or bind, and before the right side of outer joins, so
 * nodes are only taken from scopes the branch is really joined with. A rewrite is kept only if it
 * leaves the scope's graph connected.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites scopes whose join graph is not connected by pushing connecting nodes into the branches of unions,
 * so that the join variables become assured in every branch.
 */
@OptionalOptimizer
final class LoopJoinRewriter extends VisitingPlanNodeOptimizer {
    /**
     * {@inheritDoc}
     */
    @Override
    public String name() {
        return "join.variables";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new RewritingVisitor();
    }

    private static class RewritingVisitor extends OptimizingVisitor {

        /**
         * Cost function for the path search in getNodesToPush; only whether a path exists is used,
         * not its cost.
         */
        private static final PlanNodePath.CostFunction DUMMY_COST = new PlanNodePath.AddedCost();
        /**
         * Top of the stack is the innermost enclosing scope.
         */
        private Deque<SimpleJoinGraph> mParentJoinGraphs = Queues.newArrayDeque();

        @Override
        protected PlanNode transform(ScopeNode theScope) {
            // Built from the scope's own nodes, whereas the graph pushed below also covers
            // operators reached through joins, filters, binds and nested scopes.
            SimpleJoinGraph aScopeJoinGraph = new SimpleJoinGraph(theScope.getAllNodes());

            ScopeNode aResult = theScope;
            // Pushed before rewriting so tryRewrite reads the candidate variables from this
            // scope's own graph at the top of the stack.
            mParentJoinGraphs.push(new SimpleJoinGraph(Iterators.transform(JoinedOperators.of(theScope), p -> p.first)));

            // Connected scopes are not rewritten; only their children are optimized.
            if (!aScopeJoinGraph.isConnected()) {
                aResult = tryRewrite(theScope).orElse(theScope);
            }

            ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = aResult.toBuilder();
            // Children are optimized after the rewrite, so unions that received pushed nodes are
            // visited in their new form.
            for(PlanNode aChild : aResult.getJoined()) {
                PlanNode aOptimizedChild = optimizeChild(aChild);
                if (aOptimizedChild != aChild) {
                    aScopeNodeBuilder.removeJoin(aChild);
                    aScopeNodeBuilder.join(aOptimizedChild);
                }
            }

            // Pairs with the push above so that sibling scopes see only their own ancestors.
            mParentJoinGraphs.pop();

            return aScopeNodeBuilder.build();
        }

        private PlanNode optimizeChild(PlanNode theChild) {
            return (new ReturnValuePlanNodeVisitor<PlanNode>() {
                @Override
                protected void defaultVisit(PlanNode theNode) {
                    // Enclosing graphs are hidden while transforming this subtree and put back
                    // afterwards; the same deque object is restored, not a copy.
                    Deque<SimpleJoinGraph> aStackCopy = mParentJoinGraphs;
                    mParentJoinGraphs = Queues.newArrayDeque();
                    mValue = transform(theNode, RewritingVisitor.this);
                    mParentJoinGraphs = aStackCopy;
                }

                @Override
                public void visitJoin(JoinPlanNode theJoin) {
                    // For an outer join the left side keeps the enclosing graphs, but the right
                    // side is visited with the stack cleared, matching JoinedOperators not
                    // following the right side.
                    if (theJoin.isOuter()) {
                        PlanNode aLeft = TransformingPlanNodeVisitor.transform(theJoin.getLeft(),
                                                                               RewritingVisitor.this);
                        defaultVisit(theJoin.getRight());
                        mValue = theJoin.toBuilder().left(aLeft).right(mValue).build();
                    }
                    else {
                        mValue = transform(theJoin, RewritingVisitor.this);
                    }
                }

                @Override
                public void visit(UnionPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(FilterPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                public void visit(BindPlanNode theNode) {
                    mValue = transform(theNode, RewritingVisitor.this);
                }

                @Override
                protected void binaryVisit(BinaryPlanNode theNode) {
                    defaultVisit(theNode);
                }

                @Override
                protected void unaryVisit(UnaryPlanNode theNode) {
                    defaultVisit(theNode);
                }

                @Override
                protected void naryVisit(NaryPlanNode theNode) {
                    defaultVisit(theNode);
                }
            }).computeValue(theChild);
        }

        private Optional<ScopeNode> tryRewrite(ScopeNode theScope) {
            // Every variable of the current scope's joined operators is a candidate key.
            Optional<ScopeNode> aResult = tryRewrite(theScope,
                                                     mParentJoinGraphs.peek().getVariables());

            // the rewrite is only kept if it makes the scope's join graph connected
            if (aResult.isPresent() && new SimpleJoinGraph(aResult.get().getAllNodes()).isConnected()) {
                return aResult;
            }
            else {
                return Optional.empty();
            }
        }

        private Optional<ScopeNode> tryRewrite(ScopeNode theScope, int... theVariables) {
            // Only unions with at least one variable that is not assured are considered.
            List<UnionToFix> aUnions = getUnionsWithNonAssuredVariables(theScope, theVariables);
            if (aUnions.isEmpty()) {
                return Optional.empty();
            }

            ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder();
            boolean aRewritten = false;
            for(UnionToFix aUnionToFix : aUnions) {
                UnionPlanNode aPushResult = tryMakeVariablesAssured(aUnionToFix);
                if (aPushResult != null) {
                    aBuilder.removeJoin(aUnionToFix.mUnion);
                    // Nodes found in every branch of the new union are removed from the scope,
                    // since the union now carries them.
                    sameNodes(aPushResult, aBuilder::removeJoin);
                    aBuilder.join(aPushResult);
                    aRewritten = true;
                }
            }
            // Empty result if no union could be rewritten.
            if (!aRewritten) {
                return Optional.empty();
            }

            return Optional.of(aBuilder.build());
        }

        // passes the nodes shared by all branches of the union to the consumer
        private void sameNodes(UnionPlanNode theUnion,
                               Consumer<PlanNode> theConsumer) {
            Iterator<PlanNode> aChildren = theUnion.getChildNodes().iterator();
            // Starts from the first branch's nodes and intersects with each further branch; a
            // union with no branches would make next() throw.
            Set<PlanNode> aResult = Sets.newHashSet(PlanNodes.scopeOrNodeWrapped(aChildren.next()).getAllNodes());
            while(aChildren.hasNext()) {
                aResult.retainAll(PlanNodes.scopeOrNodeWrapped(aChildren.next()).getAllNodes());
            }
            aResult.forEach(theConsumer);
        }

        /**
         * Nodes from enclosing graphs are pushed first; if no path exists, the branch is rewritten
         * recursively for this one variable, which handles unions nested in it. The scope comes
         * back unchanged if neither works, and the caller checks the result's assured variables.
         */
        private ScopeNode tryMakeAssured(ScopeNode theScope, int theKeyCandidate) {
            Iterator<PlanNode> aPushed = getNodesToPush(theScope, theKeyCandidate);
            if (aPushed != null) {
                return theScope.toBuilder().join(aPushed).build();
            }
            else {
                Optional<ScopeNode> aNew = tryRewrite(theScope, theKeyCandidate);
                if (aNew.isPresent()) {
                    return aNew.get();
                }
                else {
                    return theScope;
                }
            }
        }

        private UnionPlanNode tryMakeVariablesAssured(UnionToFix theUnionToFix) {
            UnionPlanNode union = theUnionToFix.mUnion;
            Collection<PlanNode> children = union.getChildNodes();
            // Candidates are tried in order and the first variable that every branch can be made
            // to assure wins. For example, with branches A assuring x and B not, x keeps A and
            // rewrites B; if B still lacks x the loop breaks with one child of two and the next
            // candidate is tried.
            for(int aKeyCandidate : theUnionToFix.mKeyCandidates) {
                List<PlanNode> newChildren = Lists.newArrayList();
                for(PlanNode child : children) {
                    if (child.getAssuredVars().contains(aKeyCandidate)) {
                        newChildren.add(child);
                    }
                    else {
                        ScopeNode childScope = PlanNodes.scopeOrNodeWrapped(child);
                        PlanNode rewritten = tryMakeAssured(childScope, aKeyCandidate);
                        if (!rewritten.getAssuredVars().contains(aKeyCandidate)) {
                            break;
                        }
                        else {
                            newChildren.add(rewritten);
                        }
                    }
                }
                // Equal sizes mean no branch broke the loop.
                if (newChildren.size() == children.size()) {
                    return PlanNodes.union(newChildren);
                }
            }
            return null;
        }

        private Iterator<PlanNode> getNodesToPush(ScopeNode thePushTo,
                                                  int theKeyCandidate) {
            // Iteration starts at the innermost scope, and the first path found is used.
            for(SimpleJoinGraph aParentJoinGraph : mParentJoinGraphs) {
                for(PlanNode aTarget : aParentJoinGraph.getNodesForVariable(theKeyCandidate)) {
                    PlanNodePath aPath = PlanNodePath.findPathToTarget(aTarget, aParentJoinGraph,
                                                                       thePushTo.getAllNodes(),
                                                                       DUMMY_COST);
                    if (aPath != null) {
                        // Every node on the path except the final one is pushed.
                        return dropLast(aPath);
                    }
                }
            }
            return null;
        }

        private Iterator<PlanNode> dropLast(PlanNodePath thePath) {
            return new AbstractIterator<PlanNode>() {
                PlanNodePath mNext = thePath;
                @Override
                protected PlanNode computeNext() {
                    // For a path a, b, c this yields a and b.
                    if (mNext.mTail == null) {
                        return endOfData();
                    }
                    else {
                        PlanNode aResult = mNext.mHead;
                        mNext = mNext.mTail;
                        return aResult;
                    }
                }
            };
        }

        private List<UnionToFix> getUnionsWithNonAssuredVariables(ScopeNode theScope,
                                                                  int[] theKeyCandidates) {
            return Streams.stream(theScope.getAllNodes())
                          .filter(n -> n instanceof UnionPlanNode)
                          .map(theUnion  -> {
                              // Unions whose variables are all assured get null candidates and are
                              // dropped by the filter below.
                              if (!Sets.difference(theUnion.getAllVars(), theUnion.getAssuredVars()).isEmpty()) {
                                  return new UnionToFix(((UnionPlanNode)theUnion), theKeyCandidates);
                              }
                              else {
                                  return new UnionToFix(((UnionPlanNode)theUnion), null);
                              }
                          })
                          .filter(u -> u.mKeyCandidates != null)
                          .collect(Collectors.toList());
        }

        /**
         * A union paired with the variables to try for it.
         */
        private static class UnionToFix {
            UnionPlanNode mUnion;
            int[] mKeyCandidates;

            UnionToFix(UnionPlanNode theUnion, int[] theKeyCandidates) {
                mUnion = theUnion;
                mKeyCandidates = theKeyCandidates;
            }
        }
    }
}
