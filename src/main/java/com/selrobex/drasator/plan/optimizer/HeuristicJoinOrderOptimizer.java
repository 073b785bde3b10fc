/*
 * Orders the joins of a connected component in two steps. First, special operators (property
 * functions and VALUES nodes) are each pre-joined with a neighbour. Then the shortened operator
 * list goes to a DecomposingJoinOrderOptimizer that uses star join decomposition. Heuristics run
 * as a chain in which each takes the previous one's output, and JoinSpecialOperators is the only
 * one here. Special nodes are handled from lowest to highest cardinality, and each is joined to
 * the highest-cardinality regular operator that shares a variable with it and has not been taken
 * yet.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Doubles;

/**
 * A join order optimizer that applies some join ordering heuristics and then delegates
 * to a {@link DecomposingJoinOrderOptimizer} with a star join decomposition.
 */
class HeuristicJoinOrderOptimizer extends AbstractJoinOrderOptimizer {

    /**
     * Applied in array order by chain, so adding a heuristic here adds it to every call.
     */
    private final JoinOrderHeuristic[] mHeuristics= new JoinOrderHeuristic[] {
                                                       new JoinSpecialOperators()
                                                    };

    private final JoinOrderOptimizer mBaseOptimizer = new DecomposingJoinOrderOptimizer(new StarJoinDecompositionBasedOptimizer());


    List<PlanNode> applyHeuristics(List<PlanNode> theOperators, OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy) {
        return JoinOrderHeuristic.chain(mHeuristics).apply(theOperators, theContext, theJoinChoiceStrategy);
    }

    @Override
    public List<PlanNode> optimizeConnectedComponent(List<PlanNode> theOperators,
                                                     List<FilterPlanNode> theFilters,
                                                     JoinChoiceStrategy theJoinChoiceStrategy,
                                                     OptimizationContext theContext,
                                                     int topK) {
        // Callers must pass a connected join graph; this is checked only when assertions are
        // enabled.
        assert new SimpleJoinGraph(theOperators).isConnected();

        return mBaseOptimizer.optimizeConnectedComponent(applyHeuristics(theOperators, theContext, theJoinChoiceStrategy),
                                                         theFilters,
                                                         theJoinChoiceStrategy,
                                                         theContext,
                                                         topK);
    }


    private interface JoinOrderHeuristic {
        List<PlanNode> apply(List<PlanNode> theOperators, OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy);

        static JoinOrderHeuristic chain(JoinOrderHeuristic [] theHeuristics) {
            // Each heuristic receives the list returned by the one before it; with an empty array,
            // the input list is returned as it is.
            return (theOperators, theContext, theJoinChoiceStrategy) -> {
                List<PlanNode> aOperators = theOperators;
                for (JoinOrderHeuristic aHeuristic : theHeuristics) {
                    aOperators = aHeuristic.apply(aOperators, theContext, theJoinChoiceStrategy);
                }
                return aOperators;
            };
        }
    }

    private static class JoinSpecialOperators implements JoinOrderHeuristic {
        static final Set<PlanNodeType> SPECIAL_NODES = EnumSet.of(PlanNodeType.PropertyFunction, PlanNodeType.Values);
        final Predicate<PlanNode> mCondition = theNode -> SPECIAL_NODES.contains(theNode.getType());
        /**
         * Orders nodes by their numeric cardinality value, lowest first.
         */
        final Comparator<? super PlanNode> mCardinalityComparator = (theOne, theTwo) -> Doubles.compare(theOne.getCardinality().value(), theTwo.getCardinality().value());

        @Override
        public List<PlanNode> apply(List<PlanNode> theOperators, OptimizationContext theContext, JoinChoiceStrategy theJoinChoiceStrategy) {
            List<PlanNode> aSortedSpecialNodes = null;
            for (PlanNode theNode : theOperators) {
                if (mCondition.test(theNode)) {
                    // The list is created only when a special node is found, so a component
                    // without special nodes returns the input list itself.
                    aSortedSpecialNodes = aSortedSpecialNodes == null ? Lists.newArrayListWithExpectedSize(4) : aSortedSpecialNodes;
                    aSortedSpecialNodes.add(theNode);
                }
            }

            if (aSortedSpecialNodes == null) {
                return theOperators;
            }

            // The lowest cardinality comes first, so cheaper special nodes pick their partners
            // before the others do.
            Collections.sort(aSortedSpecialNodes, mCardinalityComparator);

            Set<PlanNode> aSpecialNodes = Sets.newHashSet(aSortedSpecialNodes);
            Set<PlanNode> aToRemove = Sets.newHashSetWithExpectedSize(aSortedSpecialNodes.size());
            // The size is only a capacity guess: the result holds one join per matched pair plus
            // every unmatched operator, special ones included.
            List<PlanNode> aResult = Lists.newArrayListWithExpectedSize(theOperators.size() - aSortedSpecialNodes.size());


            aSortedSpecialNodes.forEach(theSpecial -> {
                PlanNode aMaxJoinable = null;

                for (PlanNode theNode : theOperators) {
                    // Special nodes never pair with each other, and an operator already taken by
                    // an earlier special node is skipped; among the remaining ones, the highest
                    // cardinality wins, and the first one found wins a tie.
                    if (!aSpecialNodes.contains(theNode) && !aToRemove.contains(theNode) && !OptimizerUtil.getCommonVars(theNode, theSpecial).isEmpty()) {
                        aMaxJoinable = aMaxJoinable == null || mCardinalityComparator.compare(aMaxJoinable, theNode) < 0 ? theNode : aMaxJoinable;
                    }
                }

                if (aMaxJoinable != null) {
                    // The pair is joined as an inner join with no constraint, with the special
                    // node on the left.
                    PlanNode aJoin = theJoinChoiceStrategy.selectJoin(theSpecial, aMaxJoinable, OuterType.None, null);
                    aResult.add(aJoin);
                    aToRemove.add(aMaxJoinable);
                    aToRemove.add(theSpecial);
                }
            });

            // Example: with VALUES node V (cardinality 5), property function P (50), and regular A
            // (100) and B (10), where V shares variables with both and P only with B, V takes A
            // and P takes B, giving [join(V, A), join(P, B)]; unmatched operators follow in their
            // original order.
            theOperators.stream().filter(theNode -> !aToRemove.contains(theNode)).forEach(aResult::add);
            return aResult;
        }
    }
}
