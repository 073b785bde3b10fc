/*
 * Ranks candidate plans on two objectives: the plan's own cost and a composite service impact.
 * getNonDominatedSolutions wraps each plan in a MultiCostPlanNode whose cost array holds those two
 * values and adds it to a NonDominatedSolutions ordered by one comparator per objective.
 * sortByRobustness then scores every kept entry with a scalarization function built from the
 * collection's ideal point and sorts by that score, while sortByCost sorts the same entries by
 * plan cost only. Both return one plan per entry left in the collection.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.collect.NonDominatedSolutions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.primitives.Doubles;

public class Robustness {
    private static final Logger LOGGER = LoggerFactory.getLogger(Robustness.class);
    public static final int DEFAULT_TOP_K = 20;

    /**
     * Maps an objective index to an ascending comparator on that cost; index 0 is plan cost and
     * index 1 service impact.
     */
    private static final Function<Integer, Comparator<MultiCostPlanNode>> COMPARATOR =
            i -> Comparator.comparingDouble(n -> n.getCost(i));
    /**
     * Lower utility ranks first, and equal utilities fall back to plan cost: two entries at 0.4
     * with costs 10 and 7 put the cost-7 plan first.
     */
    private static final Comparator<MultiCostPlanNode> FINAL_SOLUTION_COMPARATOR =
            Comparator.comparingDouble(MultiCostPlanNode::getUtility)
                    .thenComparing(COMPARATOR.apply(0));

    private static NonDominatedSolutions<MultiCostPlanNode> getNonDominatedSolutions(List<PlanNode> thePlanNodes,
                                                                                     Costs theCosts) {
        // The comparator list order must match the cost array order built below; the plan count is
        // passed as the second argument.
        NonDominatedSolutions<MultiCostPlanNode> aNonDominatedSolutions =
                new NonDominatedSolutions<>(
                        List.of(COMPARATOR.apply(0), COMPARATOR.apply(1)),
                        thePlanNodes.size());

        thePlanNodes.forEach(n -> aNonDominatedSolutions.add(
                new MultiCostPlanNode(
                        n,
                        new double[]{
                                n.getCost(),
                                ImpactAnalysis.Services.compositeServiceImpact(n, theCosts)
                        }
                )
        ));

        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    aNonDominatedSolutions.size() + " out of " +
                            thePlanNodes.size() + " plans are Pareto-optimal."
            );
        }

        return aNonDominatedSolutions;
    }

    public static List<PlanNode> sortByRobustness(List<PlanNode> thePlanNodes, Costs theCosts) {
        NonDominatedSolutions<MultiCostPlanNode> aNonDominatedSolutions =
                getNonDominatedSolutions(thePlanNodes, theCosts);

        // The ideal point is turned into a primitive array for the scalarization function.
        ChebyhevScalarizationFunction cheby =
                new ChebyhevScalarizationFunction(Doubles.toArray(aNonDominatedSolutions.getIdealPoint()));
        // Utilities must be filled before sorting because FINAL_SOLUTION_COMPARATOR reads them; an
        // entry left unset would sort as 0.0.
        aNonDominatedSolutions.forEach(n -> n.setUtility(cheby.applyAsDouble(n.getCosts())));

        return aNonDominatedSolutions.stream()
                .sorted(FINAL_SOLUTION_COMPARATOR)
                .map(n -> n.getPlanNode())
                .collect(Collectors.toList());
    }

    /**
     * No utility is computed on this path, which is fine because the comparator reads only cost 0.
     */
    public static List<PlanNode> sortByCost(List<PlanNode> thePlanNodes, Costs theCosts) {
        return getNonDominatedSolutions(thePlanNodes, theCosts)
                .stream()
                .sorted(Comparator.comparingDouble(n -> n.getCost(0)))
                .map(n -> n.getPlanNode())
                .collect(Collectors.toList());
    }

    /**
     * Pairs a plan with its cost vector and exposes the costs as an Iterable of boxed values.
     */
    public static class MultiCostPlanNode implements Iterable<Double> {
        final PlanNode mPlanNode;
        /**
         * The constructor stores the caller's array itself, so getCosts hands out that same array
         * and changes through it show up here.
         */
        double[] mCosts;
        double mUtility;

        public MultiCostPlanNode(PlanNode thePlanNode, double[] theCosts) {
            mPlanNode = thePlanNode;
            mCosts = theCosts;
        }

        public PlanNode getPlanNode() {
            return mPlanNode;
        }

        public double getCost(int index) {
            return mCosts[index];
        }

        public double[] getCosts() {
            return mCosts;
        }

        public double getUtility() {
            return mUtility;
        }

        public void setUtility(double theUtility) {
            mUtility = theUtility;
        }

        /**
         * Costs {5.0, 2.0} with utility 0.3 print as the plan text followed by ";
         * cost1=5.0,cost2=2.0, utility=0.3".
         */
        @Override
        public String toString() {
            return mPlanNode.toString() +
                    "; " +
                    IntStream.range(0, mCosts.length)
                            .mapToObj(i -> "cost" + (i + 1) + "=" + mCosts[i])
                            .collect(Collectors.joining(",")) +
                    ", utility=" + mUtility;
        }

        @Override
        public Iterator<Double> iterator() {
            return Arrays.stream(mCosts).iterator();
        }
    }
}
