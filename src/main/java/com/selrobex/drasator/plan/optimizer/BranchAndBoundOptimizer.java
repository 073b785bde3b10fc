package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.util.PlanSimilarity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.HashMultiset;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MinMaxPriorityQueue;
import shadow.com.google.common.google.common.collect.Multiset;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * A branch and bound join order optimizer.
 */
class BranchAndBoundOptimizer extends AbstractJoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(BranchAndBoundOptimizer.class);

    private static final int MAX_SEARCH_SPACE_SIZE = SystemUtil.getPropertyAsInt("com.selrobex.drasator.plan.optimizer.join_order.space", 10_000);

    /**
     * This orders by the plan node's cost, not the search node's getCost.
     */
    private static final Comparator<BranchAndBoundSearchNode> PARTIAL_JO_COST_COMPARATOR = Comparator.<BranchAndBoundSearchNode>comparingDouble(n -> n.getPlanNode().getCost());

    private static final BiPredicate<BranchAndBoundSearchNode, BranchAndBoundSearchNode> PRUNE_HIGHER_COST = (aBest, aOther) -> aBest.getCost() < aOther.getCost();

    private static final BiPredicate<BranchAndBoundSearchNode, BranchAndBoundSearchNode> PRUNE_HIGHER_LOWER_BOUND = (aBest, aOther) -> aBest.getCost() < aOther.getCostLowerBound();

    /** {@inheritDoc} */
    @Override
    public List<PlanNode> optimizeConnectedComponent(List<PlanNode> theOperators, List<FilterPlanNode> theFilters, JoinChoiceStrategy theJoinStrategy, OptimizationContext theContext,
                                                     int topK) {
        assert new SimpleJoinGraph(theOperators).isConnected();
        LOGGER.debug("Input: {} operators; {} filters", theOperators.size(), theFilters.size());

        // A single operator with no filters has nothing to order and is returned unchanged.
        if (theOperators.size() == 1 && theFilters.isEmpty()) {
            return theOperators;
        }

        return search(theOperators, theFilters, theContext, theJoinStrategy, topK);

    }

    /**
     * Creates and returns the initial search state (i.e. {@link BranchAndBoundSearchNode}): it sorts the filters and initializes the set of still unapplied filters to all filters. The filter sort
     * order is utilized in the filter application heuristics.
     * @param theOperators the set of operators that we are about to optimize
     * @param theFilters the set of filters that should ultimately get applied
     * @param theContext the context of optimization
     * @return the starting search node
     */
    BranchAndBoundSearchNode initSearchNode(List<PlanNode> theOperators, List<FilterPlanNode> theFilters, OptimizationContext theContext) {
        return new BranchAndBoundSearchNodeImpl(theOperators, BranchAndBoundOptimizerUtils.sortFilter(theFilters, theContext));
    }

    private List<PlanNode> search(List<PlanNode> theOperators, List<FilterPlanNode> theFilters, OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy, int topK) {

        // TODO: randomize the order of evaluation of two nodes with same cost and pick an arbitrary one?

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Branch and bound join order optimization, input:\n{}\nJoin choice strategy: {}", Joiner.on('\n').join(theOperators.stream().map(PlanUtil::toString).iterator()),
                         theJoinChoiceStrategy);
        }

        BranchAndBoundSearchNode aBest = null;

        // for top-k =1 we can prune multiple partial plans that have the same cost lower bound
        // for top-k > 1 we prune only if the cost of the partial plan is higher
        final BiPredicate<BranchAndBoundSearchNode, BranchAndBoundSearchNode> aPruneCondition = topK == 1 ? PRUNE_HIGHER_LOWER_BOUND : PRUNE_HIGHER_COST;

        // With maximumSize(topK) the queue evicts its most costly element when full. It therefore
        // keeps at most topK cheapest complete plans, and poll yields the cheapest.
        Queue<BranchAndBoundSearchNode> aAlternativePlans = MinMaxPriorityQueue.orderedBy(PARTIAL_JO_COST_COMPARATOR).maximumSize(topK).create();

        // queue to keep pruned nodes; we only keep them when top-k>1 and we can restart from them if the best plans get fully explored and we still did not explore required number of plans
        Queue<BranchAndBoundSearchNode> aPrunedNodes = MinMaxPriorityQueue.orderedBy(Comparator.comparing(BranchAndBoundSearchNode::getDepth).thenComparing(BranchAndBoundSearchNode::getCost))
                                                                          .expectedSize(topK == 1 ? 1 : MAX_SEARCH_SPACE_SIZE/2).maximumSize(MAX_SEARCH_SPACE_SIZE).create();

        final int aMaxSearchSpace = topK == 1 ? MAX_SEARCH_SPACE_SIZE : MAX_SEARCH_SPACE_SIZE;
        final long aTimeout = theContext.get(JoinOrderOptimizer.SCOPE_TIMEOUT_MS);
        // The explored-node store is sized to half the search space, and at least 1.
        ExploredSearchNodes aExploredNodes = new ExploredSearchNodesImpl(Math.max(1, aMaxSearchSpace / 2), theFilters.size());

        int aMaxVarName = -1;

        // A negative timeout disables the time limit. The stopwatch is only read when aTimeout >=
        // 0, so the null is never dereferenced.
        final Stopwatch stopWatch = aTimeout >= 0L ? Stopwatch.createStarted() : null;

        // Predicate to check is search is either timed out or we reached a max search space size
        Predicate<Long> aStopCondition = theExploredNodeCount -> {
            if (theExploredNodeCount >= aMaxSearchSpace) {
                LOGGER.trace("Search space threshold reached {}", aMaxSearchSpace);
                return true;
            }

            if (aTimeout >= 0) {
                final long elapsed = stopWatch.elapsed(TimeUnit.MILLISECONDS);
                if (elapsed >= aTimeout) {
                    LOGGER.trace("Search time threshold reached {}, search space size {}", elapsed, theExploredNodeCount);
                    return true;
                }
            }

            return false;
        };

        // Get the max variable name, it is required to index the successors
        // by their join sort key.
        // TODO: keep track of the set of used variables instead
        for (PlanNode aOp : theOperators) {
            // Ordering.max throws on an empty collection, so operators without variables are
            // skipped and aMaxVarName stays -1 if none have any.
            if (!aOp.getAllVars().isEmpty()) {
                aMaxVarName = Math.max(aMaxVarName, Ordering.natural().max(aOp.getAllVars()));
            }
        }

        // Comparator of (partial) join orders, used both to order the successors and to compare complete plans
        final Comparator<BranchAndBoundSearchNode> aJoinCostComparator = partialCostComparator(theContext.getPlanVarInfo());
        final Deque<BranchAndBoundSearchNode> aToDo = Queues.newArrayDeque();

        aToDo.add(initSearchNode(theOperators, theFilters, theContext));

        // main loop
        while (true) {
            BranchAndBoundSearchNode aNext = aToDo.poll();

            // TODO: we probably want to continue for little bit even if the search has reached its limit

            // if k>1 and we explored all nodes but did not get enough plans
            // reset the best plan and continue search with previously pruned nodes
            if (aNext == null  && topK > 1) {
                // initialize the best plan once more
                if (!aPrunedNodes.isEmpty()) {
                    aToDo.add(aPrunedNodes.poll());
                    aBest = null;
                    continue;
                }
            } else if (aNext != null) {
                // prune the node as long as the search has not reached its limits
                if (aBest != null && aPruneCondition.test(aBest, aNext) && !aStopCondition.test(aExploredNodes.size())) {
                    if (topK > 1) {
                        aPrunedNodes.add(aNext);  // we want to resume search from pruned nodes
                    }
                    continue;
                }

                if (aNext.done()) {
                    // This runs only once, when the first complete plan is found.
                    if (aBest == null) {
                        // reduce the search space; we found at least one plan to explore
                        aExploredNodes.enforceSizeLimit(aMaxSearchSpace);
                    }
                    // Every complete plan is offered to the alternatives, even if it is not the
                    // new best. The bounded queue drops the costlier ones.
                    aBest = updateBest(aNext, aBest, aExploredNodes, aJoinCostComparator);
                    aAlternativePlans.add(aNext);
                    continue;
                }

                // expand the node unless a plan was found and the search limits are reached
                if (aAlternativePlans.isEmpty() || !aStopCondition.test(aExploredNodes.size())) {
                    // we prune the successors with higher lb than the current best cost since they won't be better
                    // we cannot prune to aggressivelly in top-k case, because we still wan't to explore the complete plans
                    final BranchAndBoundSearchNode aCurrentBest = aBest;

                    Stream<BranchAndBoundSearchNode> aSuccessors = getSuccessors(aNext, theJoinChoiceStrategy, aExploredNodes, theContext, aMaxVarName, topK > 1).stream();

                    if (aCurrentBest != null) {
                        aSuccessors = aSuccessors.filter(theSuccessor -> {
                            if (!PlanNodes.isKnownCost(theSuccessor.getCostLowerBound())) {
                                assert false : "Unknown cost";
                                LOGGER.warn("Unknown cost for the node {} during join order optimization", PlanUtil.toString(theSuccessor.getPlanNode()));
                            }
                            final boolean prune = aPruneCondition.test(aCurrentBest, theSuccessor);
                            if (topK > 1 && prune) {
                                aPrunedNodes.add(theSuccessor);
                            }
                            return !prune;
                        });
                    }

                    // The comparator is reversed and each successor is pushed onto the front, so
                    // the cheapest ends up at the head and is polled next. For example, costs 3, 1
                    // and 2 are pushed in the order 3, 2, 1, leaving the head as 1, then 2, then
                    // 3. This makes the search depth-first, taking the cheapest branch first.
                    aSuccessors.sorted(aJoinCostComparator.reversed()).forEach(aToDo::addFirst);
                    continue;
                }
            }

            break;
        }

        // This is empty only if no complete plan was ever reached.
        if (aAlternativePlans.isEmpty()) {
            LOGGER.warn("Join order optimizer failed to compute join order for:\n {}", theOperators);
            assert false : "The join order optimizer failed to compute join order.";
            return Collections.emptyList();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Final JO node:\n{}, found after {} steps, total search space size: {}", PlanUtil.toString(aAlternativePlans.peek().getPlanNode()), aExploredNodes.getMark(), aExploredNodes.size());
            LOGGER.debug("Input: {} operators; {} filters; {} steps; {} nodes explored", theOperators.size(), theFilters.size(), aExploredNodes.getMark(), aExploredNodes.size());
        }

        if (topK == 1) {
            return Collections.singletonList(aAlternativePlans.poll().getPlanNode());
        }

        List<PlanNode> topKPlans = new ArrayList<>();

        // Polling drains the plans in ascending cost order.
        while (!aAlternativePlans.isEmpty()) {
            topKPlans.add(aAlternativePlans.poll().getPlanNode());
        }

        if (PlanSimilarity.LOGGER.isDebugEnabled()) {
            PlanSimilarity.LOGGER.debug("Explored {} nodes. Average pairwise similarity of top-{} plans: {}",  aExploredNodes.size(), topKPlans.size(), PlanSimilarity.meanPairwiseSimilarity(topKPlans));
        }

        return topKPlans;
    }

    /**
     * The cost comparator used in JO phase; it delegates to the search node comparison based on the partial join order cost.
     */
    private static Comparator<BranchAndBoundSearchNode> partialCostComparator(PlanVarInfo varInfo) {
        return (n1, n2) -> n1.compare(n2, PARTIAL_JO_COST_COMPARATOR, varInfo);
    }

    /**
     * Returns either a copy of <code>theNode</code> or <code>theBest</code>, whichever cost is lower. The paramenter <code>theNode</code> must be a full join order result: all nodes considered have to
     * consider, in addition to join costs, filters costs.
     *
     * <p>The size of the search space is marked whenever a new best node is found.</p>
     *
     * @param theNode                node to consider the new best candidate; must be a complete join order, i.e., all operators must be joined
     * @param theBest                the best known node so far
     * @param theSearchSpace         the explored nodes whose size is marked when a new best node is found
     * @param theFinalCostComparator comparator of full join-order results (operators + substitution filters)
     */
    private BranchAndBoundSearchNode updateBest(BranchAndBoundSearchNode theNode, BranchAndBoundSearchNode theBest, ExploredSearchNodes theSearchSpace,
                                                Comparator<BranchAndBoundSearchNode> theFinalCostComparator) {

        BranchAndBoundSearchNode aResult = theBest;

        // The first complete plan becomes the best as a copy, and the search space size is marked.
        if (theBest == null) {
            theSearchSpace.markSize();
            return theNode.copy();
        }

        int cmp = theFinalCostComparator.compare(theNode, theBest);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("New candidate:\n{}", PlanUtil.toString(theNode.getPlanNode()));
        }

        if (cmp < 0) {
            aResult = theNode.copy();
            theSearchSpace.markSize();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("New best candidate:\n{}", PlanUtil.toString(theNode.getPlanNode()));
                LOGGER.debug("Found after exploring {} search nodes", theSearchSpace.size());
            }
        } else {
            // The comparator must never return 0 for two complete plans. A positive result keeps
            // the previous best.
            assert cmp > 0 : "Final cost comparator should break all ties:\n" + theBest + "\n" + theNode;
        }

        return aResult;
    }

    /**
     * Gets the possible successors of <code>theNode</code>. If only one operator is left but filters remain, the final search node
     * is returned. Otherwise every pair of operators is joined using the join choices of the strategy; for each join sort key only
     * the cheapest successor (with and without filters) is kept, and unsorted joins are all kept if <code>multipleUnsortedOptions</code>
     * is set. Successors that were already explored are skipped.
     *
     * @param theNode                 the node to get successors for
     * @param theJoinChoiceStrategy   the strategy to decide what join alternatives should be considered
     * @param theExploredNodes        the already explored search nodes
     * @param theContext              the context of optimization
     * @param theMaxVarIndex          the maximum variable index (to size the successor arrays indexed by sort key)
     * @param multipleUnsortedOptions whether all unsorted join successors are returned instead of only the cheapest one
     * @return the successors of <code>theNode</code>
     */
    List<BranchAndBoundSearchNode> getSuccessors(final BranchAndBoundSearchNode theNode, final JoinChoiceStrategy theJoinChoiceStrategy, ExploredSearchNodes theExploredNodes,
                                                 final OptimizationContext theContext,
                                                 int theMaxVarIndex,
                                                 boolean multipleUnsortedOptions) {
        final BranchAndBoundSearchNodeImpl aNode = (BranchAndBoundSearchNodeImpl) theNode;
        final PlanNode[] aOperators = aNode.getOperators();
        final FilterPlanNode[] aFilters = aNode.getFilters();

        List<BranchAndBoundSearchNode> aFinalJoins = Lists.newArrayListWithExpectedSize(aOperators.length);
        // Slot 0 holds unsorted joins and slot 1 + k holds joins sorted on variable k. For
        // example, a max variable index of 5 gives length 7, and key 5 maps to slot 6. With no
        // variables (index -1) only slot 0 exists.
        BranchAndBoundSearchNode[] aSuccessorsByJoinSortKey = new BranchAndBoundSearchNode[1 + theMaxVarIndex + 1]; // the first position in the array is used for unsorted joins
        BranchAndBoundSearchNode[] aFilteredSuccessorsByJoinSortKey = new BranchAndBoundSearchNode[1 + theMaxVarIndex + 1];

        // A single operator with filters left yields only the final search node. The flag is true
        // when this node still holds as many filters as theExploredNodes counts.
        if (aOperators.length == 1 && aFilters.length > 0) {
            return BranchAndBoundOptimizerUtils.getFinalSearchNode(aNode, theExploredNodes, theContext, theExploredNodes.getFilterCount() == aFilters.length);
        }

        // This counts how many operators assure each variable.
        Multiset<Integer> allOpVars = HashMultiset.create();

        for (int i = 0; i < aOperators.length; i++) {
            allOpVars.addAll(aOperators[i].getAssuredVars());
        }

        // join each pair of operators
        for (int i = 0; i < aOperators.length - 1; i++) {
            for (int j = i + 1; j < aOperators.length; j++) {
                final PlanNode aLeft = aOperators[i];
                final PlanNode aRight = aOperators[j];

                // Removing the pair's variables one occurrence each leaves the variables still
                // assured by some other operator. For example, x assured by A, B and C keeps a
                // count of 1 after joining A and B.
                Multiset<Integer> remainingOpVars = HashMultiset.create(allOpVars);

                aLeft.getAssuredVars().stream().forEach(v -> remainingOpVars.remove(v));
                aRight.getAssuredVars().stream().forEach(v -> remainingOpVars.remove(v));

                final List<JoinChoiceStrategy.JoinChoice> aJoins = theJoinChoiceStrategy.getPossibleJoins(aLeft, aRight);

                // The cardinality starts unknown for each pair. It is then reused by the later
                // join options of the same pair once an accepted successor has set it.
                Cardinality aCardinality = Cardinality.UNKNOWN;

                // if the join is not sorted and we have more than one then we want to add all of them as successors

                for (JoinChoiceStrategy.JoinChoice aJoinOption : aJoins) {
                    PlanNode aJoin = aJoinOption.getJoin();

                    // A swapped option puts operator j on the left.
                    final int aLeftIndex = aJoinOption.isSwapped() ? j : i;
                    final int aRightIndex = aJoinOption.isSwapped() ? i : j;

                    if (aCardinality.isKnown()) {
                        aJoin.setCardinality(aCardinality);
                    }

                    // Options with join key -1 produce no successor.
                    if (aJoinOption.getJoinKey() == -1) {
                        continue;
                    }

                    final int aSortKey = aJoin.getSortType().getSingleSortKey();
                    final int aPos = aJoin.getSortType().isSimpleSorted() ? 1 + aSortKey : 0;

                    aJoin.setCost(theContext.getCosts().costOf(aJoin).getCost());

                    final BranchAndBoundSearchNode[] aSuccessors = BranchAndBoundOptimizerUtils.getFilteredSuccessor(aNode, theContext, aFilters, aJoin, aLeftIndex, aRightIndex, remainingOpVars.elementSet());

                    // Index 0 is the successor without filters and index 1 the one with filters.
                    // Either may be null.
                    assert aSuccessors.length == 2;

                    for (int sIndex = 0; sIndex < 2; sIndex++ ) {
                        final BranchAndBoundSearchNode aSuccessor = aSuccessors[sIndex];
                        final BranchAndBoundSearchNode[] aBestSuccessors = sIndex == 0 ? aSuccessorsByJoinSortKey : aFilteredSuccessorsByJoinSortKey;

                        // A successor is used only when add returns an object other than itself.
                        if (aSuccessor != null && theExploredNodes.add(aSuccessor) != aSuccessor) {

                            // reuse the cardinality for the remaining join options
                            aCardinality = aJoin.getCardinality();

                            // With multipleUnsortedOptions every unsorted successor is kept.
                            // Otherwise each slot keeps only its cheapest.
                            if (multipleUnsortedOptions && aPos == 0) {
                                aFinalJoins.add(aSuccessor);
                            } else {
                                // we want to get the one with lowest cost
                                final BranchAndBoundSearchNode aPrevious = aBestSuccessors[aPos];

                                // A strict less-than keeps the earlier successor on equal cost.
                                if (aPrevious == null || aSuccessor.getPlanNode().getCost() < aPrevious.getPlanNode().getCost() ) {
                                    aBestSuccessors[aPos] = aSuccessor;
                                }
                            }
                        }
                    }
                }

                // add the nodes that could not have been pruned based on sort type
                assert aFilteredSuccessorsByJoinSortKey.length == aSuccessorsByJoinSortKey.length;
                // The slots are drained and reset after every pair, so the cheapest-per-sort-key
                // choice is made per pair, not across pairs.
                for(int k = 0; k < aSuccessorsByJoinSortKey.length; k++) {
                    BranchAndBoundSearchNode aSuccessor = aSuccessorsByJoinSortKey[k];
                    if (aSuccessor != null) {
                        aFinalJoins.add(aSuccessor);
                        aSuccessorsByJoinSortKey[k] = null;
                    }
                    aSuccessor = aFilteredSuccessorsByJoinSortKey[k];
                    if (aSuccessor != null) {
                        aFinalJoins.add(aSuccessor);
                        aFilteredSuccessorsByJoinSortKey[k] = null;
                    }
                }
            }
        }

        return aFinalJoins;
    }
}
