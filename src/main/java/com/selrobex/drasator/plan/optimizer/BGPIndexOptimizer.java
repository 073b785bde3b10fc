package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.BGPIndexPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ReplacingPlanNodeVisitor;
import com.selrobex.drasator.plan.index.Signature;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A class that optimizes the {@link PlanNode} to use BGPIndexes.
 */
public class BGPIndexOptimizer extends NoUpdatePlanNodeOptimizer {

    /**
     * The BGPIndexStrategy
     */
    private final BGPIndexStrategy mStrategy;

    /**
     * Constructor that registers the BGPIndexStrategy
     */
    BGPIndexOptimizer(BGPIndexStrategy theBGPIndexMapCreator) {
        mStrategy = theBGPIndexMapCreator;
    }

    /**
     * It does not need the latest costs to run
     */
    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    @Override
    public String name() {
        return "bgp.index";
    }

    /**
     * Perform BGP indexing optimization
     *
     * @param theNode    the node to optimize
     * @param theContext the optimization context to use
     */
    @Override
    public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
        // Keyed by the original plan node. A node listed under several signatures keeps the index
        // node built for the last signature iterated.
        final Map<PlanNode, BGPIndexPlanNode> theBGPIndexMap = Maps.newHashMap();

        // Get the BGPIndexMap
        final Map<Signature, Set<NormalizedPlanNode>> theReplacementMap = mStrategy.getReplacementMap(theNode);

        // Create the bgp index plan node
        for (Signature aKey : theReplacementMap.keySet()) {
            for (NormalizedPlanNode aNormalizedPlanNode : theReplacementMap.get(aKey)) {
                theBGPIndexMap.put(aNormalizedPlanNode.getPlanNode(), createBGPIndexPlanNode(aNormalizedPlanNode, aKey));
            }
        }

        // When nothing matched, the input node is returned unchanged and no replacing visitor
        // runs.
        if (theBGPIndexMap.isEmpty()) {
            return theNode;
        }

        // Replace the node with the new BGPIndexPlanNode
        final ReplacingPlanNodeVisitor aReplacingVisitor = new ReplacingPlanNodeVisitor(theBGPIndexMap);
        // Every mapped node in the tree is swapped for its BGP index node.
        return aReplacingVisitor.replace(theNode);
    }

    /**
     * Creates a new BGPIndexPlanNode from the {@link NormalizedPlanNode}
     *
     * @param theNormalizedPlanNode the NormalizedPlanNode that will be replaced by a BGPIndexPlanNode
     * @return a new BGPIndexPlanNode
     */
    private BGPIndexPlanNode createBGPIndexPlanNode(NormalizedPlanNode theNormalizedPlanNode, Signature theSignature) {
        // Each var set of the matched plan is copied into its own immutable set before being
        // handed to the index node.
        final ImmutableSet.Builder<Integer> theSubjVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> thePredVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theObjVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theContextVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theAssuredVarsBuilder = ImmutableSet.builder();
        final ImmutableSet.Builder<Integer> theAllVarsBuilder = ImmutableSet.builder();

        final PlanNode aPlanNode = theNormalizedPlanNode.getPlanNode();

        theSubjVarsBuilder.addAll(aPlanNode.getSubjectVars());
        thePredVarsBuilder.addAll(aPlanNode.getPredicateVars());
        theObjVarsBuilder.addAll(aPlanNode.getObjectVars());
        theContextVarsBuilder.addAll(aPlanNode.getContextVars());
        theAssuredVarsBuilder.addAll(aPlanNode.getAssuredVars());
        theAllVarsBuilder.addAll(aPlanNode.getAllVars());

        // The index node reuses the matched plan's cardinality and var sets and keeps the
        // normalized node and signature. Its first argument is fixed at 1.
        return new BGPIndexPlanNode(1d, aPlanNode.getCardinality(),
                theSubjVarsBuilder.build(),
                thePredVarsBuilder.build(),
                theObjVarsBuilder.build(),
                theContextVarsBuilder.build(),
                theAssuredVarsBuilder.build(),
                theAllVarsBuilder.build(),
                theNormalizedPlanNode,
                theSignature);
    }
}
