package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Robustness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Splits the operators into connected components of the join graph and optimizes each component on
 * its own. When there is more than one component, the results are joined with cross products.
 */
public abstract class AbstractJoinOrderOptimizer implements JoinOrderOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractJoinOrderOptimizer.class);

    @Override
    public final PlanNode optimize(List<PlanNode> theOperators,
                                   List<FilterPlanNode> theFilters,
                                   JoinChoiceStrategy theJoinStrategy,
                                   OptimizationContext theContext,
                                   int topK) {
        final SimpleJoinGraph aJoinGraph = new SimpleJoinGraph(theOperators);
        List<PlanNode> optimizedConnectedComponents = new ArrayList<>();
        // This is a working copy of the filters. A component removes each filter it claims, so the
        // filters left over span several components and go on top of the cross product.
        List<FilterPlanNode> sharedFilters = new ArrayList<>(theFilters);

        // optimize each connected component separately
        for (Set<PlanNode> connectedComponent : GraphUtils.getConnectedComponents(aJoinGraph.getGraph())) {
            List<PlanNode> ccOperators = connectedComponent.stream().collect(Collectors.toList());
            Set<Integer> ccOperatorsAssuredVars = ccOperators.stream()
                                                             .map(PlanNode::getAssuredVars)
                                                             .flatMap(Collection::stream)
                                                             .collect(Collectors.toSet());
            // split out the pertinent filters
            List<FilterPlanNode> ccFilters = new ArrayList<>(theFilters.size());
            Iterator<FilterPlanNode> iter = sharedFilters.iterator();
            while (iter.hasNext()) {
                FilterPlanNode filter = iter.next();
                // A filter goes to the first component whose assured vars cover all of its own.
                // For example, a filter on ?x,?y goes to a component assuring ?x,?y,?z. It stays
                // shared if ?y is only assured by another component.
                if (Sets.difference(filter.getAssuredVars(), ccOperatorsAssuredVars).isEmpty()) {
                    ccFilters.add(filter);
                    iter.remove();
                }
            }
            optimizedConnectedComponents.add(optimizeAndSelectBest(ccOperators, ccFilters, theJoinStrategy, theContext, topK));
        }

        if (optimizedConnectedComponents.size() == 1) {
            return optimizedConnectedComponents.get(0);
        }
        else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Found " + optimizedConnectedComponents.size() + " connected components for " + theOperators);
            }
            return resolveCrossProducts(optimizedConnectedComponents, sharedFilters, theJoinStrategy);
        }
    }

    /**
     * Resolves a set of distinct plans using cross products and applies any remaining filters. The first plan is the cheapest one, or the first
     * one that is not safe to correlate; the others follow in increasing order of cardinality, with any filters on top.
     *
     * @param thePlans         the plans to connect into one using cross products.
     * @param theSharedFilters the filters to apply on top of the (cross-product-)joined plan
     * @return a join plan that cross joins the plans and then applies the filters on top of the result of the cross join
     */
    private PlanNode resolveCrossProducts(List<PlanNode> thePlans,
                                          List<FilterPlanNode> theSharedFilters,
                                          JoinChoiceStrategy theJoinStrategy) {

        // Find least expensive plan node to directly correlate and bind over
        Iterator<PlanNode> occIterator = thePlans.iterator();
        // The first plan starts as the root. A later plan that is unsafe to correlate takes the
        // root position and ends the scan. Otherwise the lowest-cardinality plan wins.
        PlanNode root = occIterator.next();
        while (occIterator.hasNext()) {
            PlanNode current = occIterator.next();
            if (!OptimizerUtil.safeToCorrelate(current, Collections.emptySet())) {
                root = current;
                break;
            }
            if (current.getCardinality().value() < root.getCardinality().value()) {
                root = current;
            }
        }

        // The root is removed so it is not joined with itself. The remaining plans are joined onto
        // it in ascending cardinality.
        thePlans.remove(root);

        Collections.sort(thePlans, (a, b) -> Double.compare(a.getCardinality().value(), b.getCardinality().value()));

        Iterator<PlanNode> aSubPlansIterator = thePlans.iterator();
        PlanNode finalJoinPlan = root;
        boolean foundUnsafeToCorrelate = false;
        while (aSubPlansIterator.hasNext()) {
            PlanNode next = aSubPlansIterator.next();

            // The warning is logged at most once per call, but every remaining plan is still
            // joined.
            if (!foundUnsafeToCorrelate && !OptimizerUtil.safeToCorrelate(next, Collections.emptySet())) {
                LOGGER.warn("Detected cross-product with uncorrelated operands. Fall back to a NestedLoopJoin which can cause incorrect results.");
                foundUnsafeToCorrelate = true;
            }
            // Builds a left-deep chain of nested-loop joins with no outer semantics.
            finalJoinPlan = theJoinStrategy.createJoin(JoinType.NestedLoop, -1, finalJoinPlan, next, OuterType.None, null);
        }

        for (FilterPlanNode aFilter : theSharedFilters) {
            // Shared filters wrap the full cross product, whose assured vars must cover each
            // filter's vars.
            assert Sets.difference(aFilter.getAssuredVars(), finalJoinPlan.getAssuredVars()).isEmpty();
            finalJoinPlan = aFilter.toBuilder().arg(finalJoinPlan).build();
        }

        return finalJoinPlan;
    }

    private PlanNode optimizeAndSelectBest(List<PlanNode> theOperators,
                                           List<FilterPlanNode> theFilters,
                                           JoinChoiceStrategy theJoinStrategy,
                                           OptimizationContext theContext,
                                           int topK) {
        // Callers pass exactly one connected component.
        assert new SimpleJoinGraph(theOperators).isConnected();

        List<PlanNode> aOptimized = optimizeConnectedComponent(theOperators, theFilters, theJoinStrategy, theContext, topK);

        // when there are several candidates, pick the most robust one
        PlanNode best = aOptimized.size() == 1 ? aOptimized.get(0) : Robustness.sortByRobustness(aOptimized, theContext.getCosts()).get(0);
        if (LOGGER.isDebugEnabled() && topK > 1) {
            // Reports whether robustness picked the first, cheapest candidate, and the chosen
            // plan's index in the list.
            LOGGER.debug("Final JO was cheapest JO: " + (aOptimized.get(0) == best) + ", cost rank: " + aOptimized.indexOf(best));
        }
        return best;
    }


}
