/*
 * Iterates breadth-first over the plan nodes that are joined to a starting set of nodes, yielding
 * each node that passes a predicate (leaf nodes by default) paired with the node whose children it
 * came from, which is null for the starting nodes. Each visited join, filter, bind or scope
 * enqueues its relevant children, treated as a scope and tagged with that node as parent. When the
 * current iterator runs out, the next queued one takes its place until the queue is empty.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.UnaryPlanNode;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Returns all leaf components of join
 */
class JoinedOperators extends AbstractIterator<Pair<PlanNode, PlanNode>> {

    /**
     * Nodes currently being scanned; replaced by the next queued iterator once exhausted.
     */
    private Iterator<PlanNode> mCandidates;
    private final Queue<Pair<Iterator<PlanNode>, PlanNode>> mOtherNodeQueue;
    /**
     * Parent tag for the nodes of mCandidates.
     */
    private PlanNode mSourceScope;
    /**
     * Decides which visited nodes are returned; nodes that fail it are still expanded.
     */
    private final Predicate<PlanNode> mNodeToReturn;

    private JoinedOperators(Iterator<PlanNode> theScope, Predicate<PlanNode> thePredicate) {
        mCandidates = theScope;
        mNodeToReturn = thePredicate;
        mSourceScope = null;
        mOtherNodeQueue = new ArrayDeque<>();
    }

    static JoinedOperators of(Iterator<PlanNode> theNodes,
                       Predicate<PlanNode> theNodeToReturn) {
        return new JoinedOperators(theNodes, theNodeToReturn);
    }

    static JoinedOperators of(ScopeNode theScope) {
        return of(theScope.getAllNodes().iterator());
    }

    /**
     * Only leaf nodes are returned.
     */
    static JoinedOperators of(Iterator<PlanNode> theNodes) {
        return new JoinedOperators(theNodes, n -> (n instanceof LeafNode));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<PlanNode, PlanNode> computeNext() {
        while(true) {
            if (mCandidates.hasNext()) {
                PlanNode aNext = mCandidates.next();
                switch(aNext.getType()) {
                    case Join: {
                        JoinPlanNode aJoin = (JoinPlanNode) aNext;
                        addToQueue(aJoin.getLeft(), aJoin);
                        // Only the left side of an outer join is followed.
                        if (!aJoin.isOuter()) {
                            addToQueue(aJoin.getRight(), aJoin);
                        }
                        break;
                    }
                    case Bind: {
                        BindPlanNode aBind = (BindPlanNode) aNext;
                        // A bind that assigns a variable its own argument already uses stops the
                        // walk there; otherwise it falls through and its argument is followed like
                        // a filter's.
                        if (!Sets.intersection(aBind.getBindings().keySet(),
                                               aBind.getArg().getAllVars()).isEmpty()) {
                            break;
                        }
                        // otherwise fall through
                    }
                    case Filter:
                        addToQueue(((UnaryPlanNode)aNext).getArg(), aNext);
                        break;
                    // all children of a scope are added explicitly
                    case Scope:
                        ((ScopeNode)aNext).getAllNodes().forEach(aJoined -> addToQueue(aJoined, aNext));
                        break;
                }
                // The test comes after expansion, so a returned join or scope still has its
                // children queued; node types outside the switch are not expanded but can still be
                // returned.
                if (mNodeToReturn.test(aNext)) {
                    return Pair.create(aNext, mSourceScope);
                }
            }
            else {
                // FIFO polling keeps the order breadth-first.
                Pair<Iterator<PlanNode>, PlanNode> aNext = mOtherNodeQueue.poll();
                if (aNext == null) {
                    return endOfData();
                }
                else {
                    mCandidates = aNext.first;
                    mSourceScope = aNext.second;
                }
            }
        }
    }

    private void addToQueue(PlanNode n, PlanNode theParent) {
        // Wrapping lets a single node and a whole scope be queued the same way, as an iterator
        // over a scope's nodes.
        ScopeNode aScope = PlanNodes.scopeOrNodeWrapped(n);
        mOtherNodeQueue.add(Pair.create(aScope.getAllNodes().iterator(), theParent));
    }
}
