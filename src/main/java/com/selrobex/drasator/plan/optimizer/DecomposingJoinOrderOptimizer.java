/*
 * Wraps another join order optimizer and splits a connected component into parts with a union-find
 * over operator indexes. Each pair of operators sharing assured variables is tested for
 * selectivity and merged if selective. A part of one operator is passed on as it is; a larger part
 * is ordered alone, without filters, keeping only its best plan. The resulting nodes are then
 * ordered together with all the filters and the requested top-k.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Decomposes a connected group of operators along its non-selective joins before the main join
 * ordering (see the {@code query.join.decomposition} hint): two operators sharing variables are
 * joined selectively when their estimated join cardinality does not exceed the larger of their
 * cardinalities (the smaller one with the {@code aggressive} strategy). The operators connected by
 * selective joins form parts which are ordered first, each on its own, and the parts are then
 * ordered together, so that the non-selective joins come last. The filters are placed when ordering
 * the parts. With the {@code off} strategy, or when there is nothing to decompose, the operators are
 * handed to the base optimizer as they are.
 */
final class DecomposingJoinOrderOptimizer extends AbstractJoinOrderOptimizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DecomposingJoinOrderOptimizer.class);

	/**
	 * Does all the actual ordering; this class only chooses which lists it receives.
	 */
	private final JoinOrderOptimizer mBaseOptimizer;

	DecomposingJoinOrderOptimizer(final JoinOrderOptimizer theBaseOptimizer) {
		mBaseOptimizer = theBaseOptimizer;
	}

	@Override
	public List<PlanNode> optimizeConnectedComponent(final List<PlanNode> theOperators,
	                                                 final List<FilterPlanNode> theFilters,
	                                                 final JoinChoiceStrategy theJoinStrategy,
	                                                 final OptimizationContext theContext,
	                                                 final int theTopK) {
		final CoreHints.QueryDecomposition.Strategy aStrategy = Hints.getHintValue(theContext.getHints(),
		                                                                           CoreHints.QUERY_JOIN_DECOMPOSITION,
		                                                                           CoreHints.QueryDecomposition.Strategy.DEFAULT);

		// With at most two operators, decomposition could only give one part or one part per
		// operator, and both cases go to the base below, so the pairwise estimates are skipped.
		if (theOperators.size() <= 2 || aStrategy == CoreHints.QueryDecomposition.Strategy.OFF) {
			return mBaseOptimizer.optimizeConnectedComponent(theOperators, theFilters, theJoinStrategy, theContext, theTopK);
		}

		final List<List<PlanNode>> aParts = decompose(theOperators, theContext, aStrategy == CoreHints.QueryDecomposition.Strategy.AGGRESSIVE);

		if (aParts.size() == 1 || aParts.size() == theOperators.size()) {
			// all joins are selective, or none is: nothing to gain
			return mBaseOptimizer.optimizeConnectedComponent(theOperators, theFilters, theJoinStrategy, theContext, theTopK);
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Decomposed {} operators into {} parts along non-selective joins", theOperators.size(), aParts.size());
		}

		final List<PlanNode> aOptimizedParts = Lists.newArrayListWithExpectedSize(aParts.size());
		for (List<PlanNode> aPart : aParts) {
			if (aPart.size() == 1) {
				aOptimizedParts.add(aPart.get(0));
			}
			else {
				// the filters are placed when joining the parts, where all their variables are bound
				aOptimizedParts.add(mBaseOptimizer.optimizeConnectedComponent(aPart, Collections.emptyList(), theJoinStrategy, theContext, 1).get(0));
			}
		}

		// The outer ordering treats each part as one operator, so the non-selective joins between
		// parts are placed last; theTopK applies only here.
		return mBaseOptimizer.optimizeConnectedComponent(aOptimizedParts, theFilters, theJoinStrategy, theContext, theTopK);
	}

	/**
	 * Groups the operators connected by selective joins, keeping the order of the operators.
	 */
	private static List<List<PlanNode>> decompose(final List<PlanNode> theOperators,
	                                              final OptimizationContext theContext,
	                                              final boolean theAggressive) {
		final int aSize = theOperators.size();
		final int[] aParents = new int[aSize];
		// Each operator starts as the root of its own set.
		for (int i = 0; i < aSize; i++) {
			aParents[i] = i;
		}

		for (int i = 0; i < aSize; i++) {
			final PlanNode aFirst = theOperators.get(i);
			for (int j = i + 1; j < aSize; j++) {
				final PlanNode aSecond = theOperators.get(j);
				// Operators with no assured variable in common are never merged directly, but they
				// can still end up in one part through a chain of selective joins.
				if (Sets.intersection(aFirst.getAssuredVars(), aSecond.getAssuredVars()).isEmpty()) {
					continue;
				}
				// Every pair sharing variables gets its own estimate, so the work grows with the
				// square of the operator count.
				if (isSelective(aFirst, aSecond, theContext, theAggressive)) {
					union(aParents, i, j);
				}
			}
		}

		// Keyed by root and filled in operator order, so the parts come out ordered by their first
		// operator and each keeps the operators' relative order; since union keeps the smaller
		// root, each root is the smallest index in its part.
		final Map<Integer, List<PlanNode>> aParts = new LinkedHashMap<>();
		for (int i = 0; i < aSize; i++) {
			aParts.computeIfAbsent(find(aParents, i), k -> new ArrayList<>()).add(theOperators.get(i));
		}
		return new ArrayList<>(aParts.values());
	}

	/**
	 * Example: cardinalities 100 and 1,000 with an estimated join of 500 count as selective by
	 * default (500 <= 1,000) but not with the aggressive strategy (500 > 100).
	 */
	private static boolean isSelective(final PlanNode theFirst, final PlanNode theSecond, final OptimizationContext theContext, final boolean theAggressive) {
		final double aFirstCard = theFirst.getCardinality().value();
		final double aSecondCard = theSecond.getCardinality().value();
		// The pair is estimated on its own, without the other operators or any filters.
		final double aJoinCard = OptimizerUtil.estimateCardinality(Lists.newArrayList(theFirst, theSecond), theContext.getCosts()).value();
		final double aThreshold = theAggressive ? Math.min(aFirstCard, aSecondCard) : Math.max(aFirstCard, aSecondCard);
		return aJoinCard <= aThreshold;
	}

	/**
	 * Walks up to the root, then points every index on the walked path straight at it, so later
	 * finds from those indexes take one step.
	 */
	private static int find(final int[] theParents, final int theIndex) {
		int aRoot = theIndex;
		while (theParents[aRoot] != aRoot) {
			aRoot = theParents[aRoot];
		}
		// path compression
		int aIndex = theIndex;
		while (theParents[aIndex] != aRoot) {
			final int aNext = theParents[aIndex];
			theParents[aIndex] = aRoot;
			aIndex = aNext;
		}
		return aRoot;
	}

	private static void union(final int[] theParents, final int theFirst, final int theSecond) {
		final int aFirstRoot = find(theParents, theFirst);
		final int aSecondRoot = find(theParents, theSecond);
		if (aFirstRoot != aSecondRoot) {
			// The larger root goes under the smaller, so the smallest index of a set is always its
			// root; e.g. joining the sets rooted at 2 and 0 sets parent[2] = 0.
			theParents[Math.max(aFirstRoot, aSecondRoot)] = Math.min(aFirstRoot, aSecondRoot);
		}
	}
}
