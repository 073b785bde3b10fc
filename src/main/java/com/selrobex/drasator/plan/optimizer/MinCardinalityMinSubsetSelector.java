/*
 * Supplies the search steps for a base min-cardinality selector that grows sets of nodes outward
 * from a fixed center node. Search starts from one-node sets, one for each node the scope graph
 * joins to the center. Each successor adds one more joined neighbour of some member, never the
 * center itself. Candidates are capped at the size threshold both when growing and in the stop
 * test, and no input set is ignored.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Implements a strategy that finds the smallest set of nodes St, joined with a given
 * center node C such that (joined (St) x C) cost is below a given threshold CT.
 */
public class MinCardinalityMinSubsetSelector extends BaseMinCardinalitySelector {
    /**
     * The center is kept out of every candidate; successors compare against it by reference, not
     * by equals.
     */
    protected final PlanNode mCenter;
    private final int mMaxSize;

    public MinCardinalityMinSubsetSelector(ToLongFunction<Set<PlanNode>> estimator,
                                           PlanNode center,
                                           int sizeThreshold,
                                           long cardinalityThreshold) {
        // Defaults stopEarly to false.
        this(estimator, center, sizeThreshold, cardinalityThreshold, false);
    }

    public MinCardinalityMinSubsetSelector(ToLongFunction<Set<PlanNode>> estimator,
                                           PlanNode center,
                                           int sizeThreshold,
                                           long cardinalityThreshold,
                                           boolean stopEarly) {
        super(estimator, cardinalityThreshold, stopEarly);
        mCenter = center;
        mMaxSize = sizeThreshold;
    }

    @Override
    void successors(Set<PlanNode> candidate, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // A candidate already at mMaxSize gets no successors, so generated sets never exceed the
        // threshold; e.g. with mMaxSize 3 a two-node set can still grow to three nodes but no
        // further.
        if (candidate.size() >= mMaxSize) {
            return;
        }
        // The same extended set can be emitted more than once when the new node is joined to
        // several members; e.g. {A,B} with both joined to D yields {A,B,D} twice.
        for (PlanNode node : candidate) {
            scopeGraph.getJoinedNodes(node)
                      .forEach(joined -> {
                          if (joined != mCenter && !candidate.contains(joined)) {
                              consumer.accept(ImmutableSet.<PlanNode>builder().addAll(candidate).add(joined).build());
                          }
                      });
        }
    }

    @Override
    void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // Each neighbour of the center starts its own one-node candidate, so a center with no
        // joins yields no initial candidates.
        scopeGraph.getJoinedNodes(mCenter).forEach(joined -> consumer.accept(ImmutableSet.of(joined)));
    }

    @Override
    boolean stop(Set<PlanNode> candidate, Set<PlanNode> currBest) {
        // Stops on candidates larger than mMaxSize, which successors already keep sets from
        // reaching.
        return candidate.size() > mMaxSize;
    }

    @Override
    boolean ignore(Set<PlanNode> scope) {
        return false; // never ignore input items
    }
}
