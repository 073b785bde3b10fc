package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.util.CardinalityInjection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes the execution plan and calculates the impact of different variations thereof on the overall cost,
 * e.g. of variations in the results of {@link ServicePlanNode}s.
 *
 */
public class ImpactAnalysis {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImpactAnalysis.class);

    /**
     * Heuristics on how sensitive a plan's cost is to the results of its ServicePlanNodes.
     */
    public static class Services {

        /**
         * Builds one plan per service, with only that service's cardinality replaced. The list is
         * empty when the plan has no services.
         */
        private static List<PlanNode> injectServiceCardinality(PlanNode theRoot, Function<PlanNode, Cardinality> theCardinalityEstimation) {
            List<PlanNode> injectedCardinalities = new ArrayList<>();
            Set<PlanNode> theServices = PlanNodes.findAll(theRoot, n -> n instanceof ServicePlanNode,
                                                          PlanNodes.DEFAULT_TRAVERSE);

            theServices.forEach(n -> injectedCardinalities.add(
                    CardinalityInjection.injectCardinality(theRoot, Collections.singletonMap(n, theCardinalityEstimation))));

            return injectedCardinalities;
        }

        /**
         * Return an index reader on the provided {@code theIndexConnection} whose statistics are always taken
         * from the connection rather than from the underlying reader.
         *
         * @param theIndexConnection the connection to read for the reader
         * @return an index reader on {@code theIndexConnection} with uncached statistics
         */
        private static DelegatingIndexReader getUncachedStatisticsReader(IndexConnection theIndexConnection) {
            // Statistics are read from the connection on each call instead of from the wrapped
            // reader.
            return new DelegatingIndexReader(theIndexConnection.getReader()) {
                @Override
                public SelectivityStatistics getStatistics() {
                    return theIndexConnection.getStatistics();
                }
            };
        }

        /**
         * Calculates the maximum cost of the provided query plan where a single service is replaced by
         * a sink that only provides the estimated amount of distinct values.
         *
         * @param thePlanNode               the top-level plan node
         * @param theCosts                  the cost function used
         * @param theEstimationFunctions    the actual distinct values estimation function to use
         * @return                          highest cost of the distinct-values-replaced query plan
         */
        protected static double propagatedSingleDistinctValuesCost(PlanNode thePlanNode, Costs theCosts,
                        Function<ServiceQuery, ServiceQuery.DistinctValuesEstimationFunction> theEstimationFunctions) {

            Set<ServicePlanNode> theServices = PlanNodes.findAll(thePlanNode, n -> n instanceof ServicePlanNode,
                                                                 PlanNodes.DEFAULT_TRAVERSE)
                                                        .stream()
                                                        .map(ServicePlanNode.class::cast)
                                                        .collect(Collectors.toSet());

            // get() fails if the connection is not an IndexConnection; compositeServiceImpact
            // catches that and returns the plan's own cost.
            IndexConnection indexConnection = theCosts.getExecutionContext().getConnection().as(IndexConnection.class).get();
            IndexReader newReader = getUncachedStatisticsReader(indexConnection);

            // A separate Costs over the uncached reader, so these estimates do not use the
            // caller's reader statistics.
            Costs impactAnalysisCost = Costs.newCosts(newReader, theCosts.getExecutionContext()).build();
            List<PlanNode> injectedCardinalities = new ArrayList<>(theServices.size());

            for (ServicePlanNode spn : theServices) {
                // Each service is replaced on its own, while the others keep their original
                // estimates.
                PlanNode injectedPlanNode = CardinalityInjection.injectServiceQueryDistinctValuesEstimation(thePlanNode,
                        Collections.singletonMap(spn, theEstimationFunctions.apply(spn.getQuery())));
                // The return value is ignored; the cost is read from the injected plan afterwards,
                // which relies on costOfAll setting it on that plan.
                impactAnalysisCost.costOfAll(injectedPlanNode);
                injectedCardinalities.add(injectedPlanNode);
            }

            // The worst single-service case wins; a plan with no services gets its own cost.
            return injectedCardinalities.stream()
                                        .mapToDouble(PlanNode::getCost)
                                        .max()
                                        .orElse(thePlanNode.getCost());
        }

        /**
         * Calculates the costs of the provided query plan in case <b>all</b> services are replaced by a sink
         * that calculates the estimated amount of distinct values.
         *
         * @param thePlanNode               the top-level plan node
         * @param theCosts                  the cost function used
         * @param theEstimationFunctions    the actual distinct values estimation function to use
         * @return                          the costs under the replaced service nodes
         */
        protected static double propagatedAllDistinctValuesCost(PlanNode thePlanNode, Costs theCosts,
                       Function<ServiceQuery, ServiceQuery.DistinctValuesEstimationFunction> theEstimationFunctions) {

            Set<ServicePlanNode> theServices = PlanNodes.findAll(thePlanNode, n -> n instanceof ServicePlanNode,
                                                                 PlanNodes.DEFAULT_TRAVERSE)
                                                         .stream()
                                                         .map(ServicePlanNode.class::cast)
                                                         .collect(Collectors.toSet());

            IndexConnection indexConnection = theCosts.getExecutionContext().getConnection().as(IndexConnection.class).get();
            IndexReader newReader = getUncachedStatisticsReader(indexConnection);

            Costs impactAnalysisCost = Costs.newCosts(newReader, theCosts.getExecutionContext()).build();

            Map<ServicePlanNode, ServiceQuery.DistinctValuesEstimationFunction> injections = new HashMap<>();
            for (ServicePlanNode spn : theServices) {
                injections.put(spn, theEstimationFunctions.apply(spn.getQuery()));
            }
            // Unlike the single case, all services are replaced together in one plan.
            PlanNode injectedPlanNode = CardinalityInjection.injectServiceQueryDistinctValuesEstimation(thePlanNode, injections);
            impactAnalysisCost.costOfAll(injectedPlanNode);

            return injectedPlanNode.getCost();
        }

        /**
         * Calculates the costs of the provided query plan in the case where the cardinality of all {@link ServicePlanNode}s
         * is increased or decreased by a fixed factor
         *
         * @param thePlanNode   the plan in question
         * @param theCosts      the cost function used
         * @param theFactor     the fixed factor by which the cardinalities of {@link ServicePlanNode}s are multiplied.
         *                      A factor of more than 1.0 increases the cardinalities and estimates a worst-case scenario.
         * @return              the highest cost among the plans with a scaled service cardinality
         */
        protected static double cardinalityFactorCost(PlanNode thePlanNode, Costs theCosts, double theFactor) {
            // Each service's cardinality is scaled in turn, e.g. 1000 becomes 1100 with factor
            // 1.1. This costs with the caller's Costs, not an uncached reader.
            List<PlanNode> injectedNodes = injectServiceCardinality(thePlanNode,
                                                                    n -> Cardinality.of(n.getCardinality().value() * theFactor));
            return injectedNodes.stream()
                                .map(theCosts::costOfAll)
                                .mapToDouble(PlanNode::getCost)
                                .max()
                                .orElse(thePlanNode.getCost());
        }

        /**
         * A composite, weighted heuristic of the potential impact of {@link ServicePlanNode}s on the query costs.
         *
         * @param thePlanNode   the plan in question
         * @param theCosts      the cost function used
         * @return              the impact value as a weighted average of the individual impact heuristics
         */
        public static double compositeServiceImpact(PlanNode thePlanNode, Costs theCosts) {
            try {
                // service impact heuristic weights
                final double[] weights = {
                        // replacing one service at a time by its distinct values estimation
                        0.4,
                        // replacing all services at once by their distinct values estimation
                        0.4,
                        // scaling the cardinality of each service by a fixed factor
                        0.2
                };
                // Compared exactly, so new weights must sum to 1.0 in double arithmetic; the check
                // runs only with assertions enabled.
                assert Arrays.stream(weights).sum() == 1.0;

                // For example, costs of 100, 80 and 150 give 0.4*100 + 0.4*80 + 0.2*150 = 102.
                return weights[0] * propagatedSingleDistinctValuesCost(thePlanNode, theCosts,
                             theServiceQuery -> (sq, var) -> sq.alternativeDistinctValues(var)) +
                       weights[1] * propagatedAllDistinctValuesCost(thePlanNode, theCosts,
                             theServiceQuery -> (sq, var) -> sq.alternativeDistinctValues(var)) +
                       weights[2] * cardinalityFactorCost(thePlanNode, theCosts, 1.1);
            } catch (Exception theException) {
                // Any failure falls back to the plan's current cost, so callers always get a
                // number; it is logged only at debug level.
                LOGGER.debug("Error during impact analysis: ", theException);
                return thePlanNode.getCost();
            }
        }
    }
}
