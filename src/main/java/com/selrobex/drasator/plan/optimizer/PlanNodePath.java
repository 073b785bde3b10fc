package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.BiFunction;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * A linked path of PlanNodes, from head to tail,
 * with the cost accumulated along the path.
 *
 * Paths are ordered by their cost.
 */
class PlanNodePath implements Comparable<PlanNodePath>, Iterable<PlanNode> {

    /**
     * Computes the cost of extending a path with a node.
     */
    interface CostFunction extends BiFunction<PlanNode, PlanNodePath, Double> {}

    /**
     * Adds the cost of the node to the cost of the path.
     */
    static class AddedCost implements CostFunction {
        /**
         * The result is the node's own cost plus the cost of the path so far; for example, a path
         * costing 10 extended by a node costing 3 gives 13.
         */
        @Override
        public Double apply(PlanNode theNode, PlanNodePath path) {
            return theNode.getCost() + path.mCost;
        }
    }

    /**
     * Cost associated with generating this path.
     */
    private final double mCost;

    /**
     * First PlanNode in this path.
     */
    final PlanNode mHead;

    /**
     * Remaining PlanNodes in this path.
     */
    final PlanNodePath mTail;

    /**
     * Number of PlanNodes in this path.
     */
    private final int mLength;

    /**
     * Terminal constructor.
     */
    private PlanNodePath(final PlanNode theHead) {
        // A one-node path costs exactly its node's cost.
        this(theHead, null, theHead.getCost());
    }

    /**
     * Inductive constructor.
     */
    private PlanNodePath(final PlanNode theHead,
                         final PlanNodePath theTail,
                         final double theCost
    ) {
        mHead = theHead;
        mTail = theTail;
        mCost = theCost;
        // Length counts the nodes; a terminal path has length 1.
        mLength = theTail == null ? 1 : 1 + theTail.mLength;
    }

    @Override
    public int compareTo(final PlanNodePath theOther) {
        // Paths compare by cost alone, so the priority queue always polls the cheapest path first.
        return Doubles.compare(mCost, theOther.mCost);
    }

    @Override
    public String toString() {
        return Iterables.toString(this);
    }

    @Override
    public Iterator<PlanNode> iterator() {
        return new AbstractIterator<PlanNode>() {

            // Iteration starts at the newest node and follows the tails back to the source, so a
            // found path yields the target first.
            private PlanNodePath mNextPath = PlanNodePath.this;

            @Override
            public PlanNode computeNext() {
                if (mNextPath == null) {
                    return endOfData();
                }
                final PlanNode aResult = mNextPath.mHead;
                mNextPath = mNextPath.mTail;
                return aResult;
            }
        };
    }

    /**
     * Given a start set of sources, a join graph
     * and a target, searches the cheapest path from a source
     * to the target, following the nodes which share an assured variable.
     *
     * @param theTarget the PlanNode to target
     * @param theTargetJoinGraph the join graph to follow
     * @param theSourceNode the source nodes to start from
     * @param thePathCostFunction a function computing the cost of
     * extending the path so far with the next step
     * @return the path found, null if no path to the target was found from the sources
     */
    static PlanNodePath findPathToTarget(
        final PlanNode theTarget,
        final SimpleJoinGraph theTargetJoinGraph,
        final Iterable<? extends PlanNode> theSourceNode,
        final CostFunction thePathCostFunction
    ) {
        // This is a cheapest-first search over the join graph, keyed by node, with the best known
        // path kept in aOpToPathMap.
        final Queue<PlanNodePath> aPathQueue = new PriorityQueue<>();
        final Map<PlanNode, PlanNodePath> aOpToPathMap
            = Maps.newHashMapWithExpectedSize(2 * theTargetJoinGraph.size());
        for (final PlanNode aOp: theSourceNode) {
            final PlanNodePath aInitializedPath = new PlanNodePath(aOp);
            aPathQueue.add(aInitializedPath);
            aOpToPathMap.put(aOp, aInitializedPath);
        }
        PlanNodePath aBestPath = null;
        while(true) {
            final PlanNodePath aPath = aPathQueue.poll();
            // Once the queue is empty, the best path to the target is returned, or null if the
            // target was never reached.
            if (aPath == null) {
                return aBestPath;
            }
            boolean aPathFinished = false;
            for (final int aHeadVar: aPath.mHead.getAssuredVars()) {
                // A variable with no entry in the join graph yields no neighbours.
                for (final PlanNode aNextInPath: MoreObjects.firstNonNull(theTargetJoinGraph.getNodesForVariable(aHeadVar), Collections.<PlanNode>emptyList())) {
                    final double aNextPathCost = thePathCostFunction.apply(aNextInPath, aPath);
                    final PlanNodePath aPreviousPath = aOpToPathMap.get(aNextInPath);
                    // A node's entry is replaced only by a strictly cheaper path, so among paths
                    // of equal cost the first one found is kept.
                    if (aPreviousPath == null || aNextPathCost < aPreviousPath.mCost) {
                        final PlanNodePath aNextPath = new PlanNodePath(aNextInPath, aPath, aNextPathCost);
                        aOpToPathMap.put(aNextInPath, aNextPath);
                        // The target is not queued or expanded. aBestPath can later be replaced
                        // only by a strictly cheaper path, because of the check above.
                        if (aNextInPath == theTarget) {
                            aBestPath = aNextPath;
                            aPathFinished = true;
                            break;
                        }
                        aPathQueue.add(aNextPath);
                    }
                }
                if (aPathFinished) {
                    break;
                }
            }
        }
    }
}
