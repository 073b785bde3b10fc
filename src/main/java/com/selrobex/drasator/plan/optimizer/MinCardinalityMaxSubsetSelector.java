package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Implements a strategy that finds the smallest set of nodes, which when joined, have
 * the same cardinality as joining all the nodes.
 */
final class MinCardinalityMaxSubsetSelector extends BaseMinCardinalitySelector {
    /**
     * Passing true for the flag the sibling selector leaves false by default; the search starts
     * from the full scope and works downward.
     */
    MinCardinalityMaxSubsetSelector(ToLongFunction<Set<PlanNode>> estimator,
                                    long threshold) {
        super(estimator, threshold, true);
    }

    /**
     * Each successor drops exactly one node, so a candidate of n nodes yields n successors, each
     * of size n - 1.
     */
    @Override
    void successors(Set<PlanNode> candidate, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // sort of an inverse of the Min cost subset search
        candidate.stream()
                 .map(n -> ImmutableSet.copyOf(Sets.difference(candidate, Collections.singleton(n))))
                 .forEach(consumer);
    }

    @Override
    void initial(Iterable<? extends PlanNode> scope, SimpleJoinGraph scopeGraph, Consumer<Set<PlanNode>> consumer) {
        // The whole scope is the single starting candidate.
        consumer.accept((scope instanceof ImmutableSet) ? ((ImmutableSet<PlanNode>) scope) : ImmutableSet.copyOf(scope));
    }

    @Override
    boolean stop(Set<PlanNode> candidate, Set<PlanNode> currBest) {
        // Once candidates are smaller than the current best, the search goes no further.
        return candidate.size() < currBest.size();
    }

    @Override
    boolean ignore(Set<PlanNode> scope) {
        // Subsets whose own join graph is not connected are skipped.
        return !(new SimpleJoinGraph(scope)).isConnected();
    }
}
