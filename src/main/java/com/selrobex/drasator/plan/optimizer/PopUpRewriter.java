/*
 * Rewrites a plan so that large scans appearing in every branch of a union are evaluated once, in
 * the scope that joins the union. A visitor rebuilds each scope after its children have been
 * rewritten. For each joined union, optimizeUnion intersects the branches' large scans and removes
 * them from per-branch join graphs. It then puts the smallest ones back until every branch that
 * was connected is connected again. The remaining scans are deleted from each branch and joined
 * into the parent scope builder, which optimizeUnion changes as a side effect.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;

import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * Pulls scans that occur in every branch of a union up into the enclosing scope
 */
@OptionalOptimizer
final class PopUpRewriter extends AlgebraicRewriter {

    /**
     * Cardinality a same scan has to exceed to be considered for extraction
     */
    static final int SCAN_MIN_CARDINALITY_FOR_EXTRACTION = 100_000;

    private static final Logger LOGGER = LoggerFactory.getLogger(PopUpRewriter.class);

    /**
     * A union of two empty scopes; a union equal to it has lost all its content to extraction and
     * is left out of the rebuilt scope.
     */
    private static final UnionPlanNode EMPTY_UNION = PlanNodes.union(PlanNodes.scope().build(), PlanNodes.scope().build());

    @Override
    public String name() {
        return "patterns.pull";
    }

    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theOptimizationContext) throws DrasatorException {
        PopUpVisitor v = new PopUpVisitor();
        theNode.accept(v);
        return v.getNode();
    }

    private static final class PopUpVisitor extends TransformingPlanNodeVisitor {

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // The joins are cleared and then re-added in their original order, each one after its
            // own subtree has been rewritten.
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
            aBuilder.clearJoins();
            for (PlanNode aJoinedOp : theNode.getJoined()) {
                // Children are transformed first, so nested unions are already reduced before this
                // union is examined.
                PlanNode aNewJoinedOp = transform(aJoinedOp, this);
                if (aNewJoinedOp instanceof UnionPlanNode) {
                    // scans shared by all union branches are moved out of the union and joined into this scope
                    UnionPlanNode aOptimizedUnion = optimizeUnion((UnionPlanNode) aNewJoinedOp, aBuilder);
                    if (!isEmpty(aOptimizedUnion)) {
                        // we only add non-empty unions
                        aBuilder.join(aOptimizedUnion);
                    }
                } else {
                    aBuilder.join(aNewJoinedOp);
                }
            }
            return aBuilder.build();
        }

        private boolean isEmpty(UnionPlanNode theUnion) {
            return EMPTY_UNION.equals(theUnion);
        }

        private UnionPlanNode optimizeUnion(UnionPlanNode theUnion, ScopeNode.ScopeNodeBuilder theParentScopeBuilder) {

            // Ordered by ascending cardinality, so poll returns the smallest remaining candidate
            // first and the largest scans are the last to be kept inside the branches.
            Queue<PlanNode> sameNodesQueue = new PriorityQueue<>((n, m) -> Doubles.compare(n.getCardinality().value(), m.getCardinality().value()));
            ScopeNode[] childScopes = theUnion.getChildNodes().stream().map(PlanNodes::scopeOrNodeWrapped).toArray(ScopeNode[]::new);

            SimpleJoinGraph[] joinGraphs = new SimpleJoinGraph[childScopes.length]; // build join graphs
            boolean[] connected = new boolean[childScopes.length]; // memorize if a given scope & its join graph is connected
            // Candidates start as the first branch's scans with more than 100,000 estimated rows
            // and are then narrowed by equality against each later branch; a scan of exactly
            // 100,000 rows is never a candidate.
            Set<PlanNode> sameNodes = childScopes[0].getAllNodes().stream()
                                                    // exclude too small scans
                                                    .filter(n -> n.getCardinality().value() > SCAN_MIN_CARDINALITY_FOR_EXTRACTION)
                                                    .collect(Collectors.toSet());
            for (int i = 0; i < childScopes.length; i++) {
                if (i > 0) {
                    sameNodes.retainAll(childScopes[i].getAllNodes());
                    if (sameNodes.isEmpty()) {
                        return theUnion;
                    }
                }
                // Connectedness is recorded before any removal, so only graphs that were connected
                // to begin with must stay connected.
                joinGraphs[i] = new SimpleJoinGraph(childScopes[i].getAllNodes());
                connected[i] = joinGraphs[i].isConnected();
            }
            sameNodesQueue.addAll(sameNodes);

            if (sameNodesQueue.isEmpty()) {
                return theUnion;
            }

            for (int i = 0; i < joinGraphs.length; i++) {
                int index = i;
                // Every candidate is removed from every branch graph to see how the branches would
                // look after extraction.
                sameNodesQueue.forEach(node -> joinGraphs[index].removePlanNode(node));
            }

            // Example: if removing candidates A (200k rows) and B (5M rows) splits a branch, A is
            // polled and re-added to all graphs; if the branch is still split, B follows and the
            // queue ends up empty.
            while (!checkConnectedness(joinGraphs, connected)) {
                // at least one join graph lost connectedness -> we keep more same nodes
                PlanNode retained = sameNodesQueue.poll();
                if (retained == null) {
                    break;
                }
                for (SimpleJoinGraph joinGraph : joinGraphs) {
                    joinGraph.addPlanNode(retained);
                }
            }

            if (sameNodesQueue.isEmpty()) {
                return theUnion; // no same nodes anymore
            }

            LOGGER.trace("Extracting {}", sameNodesQueue);


            ScopeNode[] reducedScopes = new ScopeNode[childScopes.length];
            for (int i = 0; i < childScopes.length; i++) {
                ScopeNode.ScopeNodeBuilder childBuilder = childScopes[i].toBuilder();
                sameNodesQueue.forEach(childBuilder::removeJoin);
                reducedScopes[i] = childBuilder.build();
            }
            // The extracted scans are joined once into the parent scope, which is why the parent
            // builder is passed in.
            sameNodesQueue.forEach(theParentScopeBuilder::join);

            return PlanNodes.union(reducedScopes);
        }

        private boolean checkConnectedness(SimpleJoinGraph[] joinGraphs, boolean[] originalConnectedness) {
            for (int i = 0; i < joinGraphs.length; i++) {
                // Graphs that were already disconnected before removal are ignored.
                if (originalConnectedness[i] && !joinGraphs[i].isConnected()) {
                    return false;
                }
            }
            return true;
        }
    }

}
