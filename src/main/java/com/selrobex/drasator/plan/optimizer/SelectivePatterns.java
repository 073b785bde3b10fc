/*
 * Searches for a low-cardinality group of plan nodes that join with one another, starting from
 * single nodes whose assured variables include a join key. A breadth-first queue grows each
 * candidate set by one join-graph neighbour at a time, estimates the cardinality of each new set,
 * and keeps the lowest-cardinality set seen. The winner is returned as a scope that carries its
 * estimate.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;

import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Find a selective subset of the input patterns by exploring patterns that contain shared variables
 */
public class SelectivePatterns {
	/**
	 * Sets that reach maxSize can still be chosen as best but are not extended. If no node shares
	 * a join key, the result is an empty scope with cardinality 0.
	 */
	public static ScopeNode findJoined(Iterable<PlanNode> pattern, Set<Integer> joinKeys, Costs coster, int maxSize) {
		SearchNode best = null;
		Deque<SearchNode> todo = Queues.newArrayDeque();
		// seed TODO with nodes that can actually join
		Streams.stream(pattern)
		       .filter(n -> !Sets.intersection(n.getAssuredVars(), joinKeys).isEmpty())
		       .forEach(n -> todo.add(new SearchNode(Collections.singleton(n), n.getCardinality())));

		if (todo.isEmpty()) {
			return empty();
		}

		SimpleJoinGraph jGraph = new SimpleJoinGraph(pattern);

		// Seeds are singletons and are never recorded here. Extensions always hold at least two
		// nodes, so skipping the seeds cannot cause a repeat.
		Set<SearchNode> visited = Sets.newHashSet();

		while (true) {
			SearchNode next = todo.poll();
			if (next == null) {
				return best == null ? empty() : best.toScope();
			}
			// The strict comparison keeps the set polled first when estimates tie, so a smaller or
			// earlier set wins over a later one with the same value.
			if (best == null || best.getCardinality().value() > next.getCardinality().value()) {
				best = next;
			}
			if (next.getNodes().size() < maxSize) {
				for (SearchNode n : extend(next, jGraph, coster)) {
					// different extension paths can lead to the same set of nodes
					if (visited.add(n)) {
						todo.add(n);
					}
				}
			}

		}
	}

	private static ScopeNode empty() {
		return PlanNodes.scopeOf(Collections.emptyList())
		                .setCardinality(Cardinality.of(0.0));
	}

	private static Iterable<SearchNode> extend(SearchNode node, SimpleJoinGraph joinGraph, Costs coster) {
		// Lazily walks the join-graph neighbours of each member and yields one extended set per
		// neighbour not already in the set. A neighbour reached through two members yields the
		// same set twice, which the visited check in findJoined filters out. Estimation runs only
		// as each candidate is produced.
		return () -> new AbstractIterator<SearchNode>() {
			Iterator mNodes = node.getNodes().iterator();
			Iterator<PlanNode> mJoined = Collections.emptyIterator();

			@Override
			protected SearchNode computeNext() {
				while (true) {
					if (!mJoined.hasNext()) {
						if (mNodes.hasNext()) {
							mJoined = joinGraph.getJoinedNodes((PlanNode) mNodes.next()).iterator();
							continue;
						}
						return endOfData();
					} else {
						PlanNode joined = mJoined.next();
						if (!node.getNodes().contains(joined)) {
							Set<PlanNode> extended = ImmutableSet.<PlanNode>builder().addAll(node.getNodes()).add(joined).build();
							return new SearchNode(extended, estimate(extended, coster));
						}
					}
				}
			}
		};
	}

	private static Cardinality estimate(Set<PlanNode> nodes, Costs coster) {
		return new AlgebraicCardinalityEstimator().algebraicEstimation(nodes, coster);
	}

	/**
	 * Equality and hashing use only the node set, so two paths to the same set count as one
	 * regardless of their cardinality.
	 */
	private static class SearchNode {
		private final Set<PlanNode> mNodes;
		private final Cardinality mCardinality;

		SearchNode(Set<PlanNode> theNodes, Cardinality theCardinality) {
			mNodes = theNodes;
			mCardinality = theCardinality;
		}

		Set<PlanNode> getNodes() {
			return mNodes;
		}

		ScopeNode toScope() {
			return PlanNodes.scopeOf(mNodes).setCardinality(mCardinality);
		}

		Cardinality getCardinality() {
			return mCardinality;
		}

		@Override
		public boolean equals(Object atheO) {
			if (this == atheO) return true;
			if (atheO == null || getClass() != atheO.getClass()) return false;
			SearchNode athat = (SearchNode) atheO;
			return Objects.equals(mNodes, athat.mNodes);
		}

		@Override
		public int hashCode() {
			return Objects.hash(mNodes);
		}
	}
}
