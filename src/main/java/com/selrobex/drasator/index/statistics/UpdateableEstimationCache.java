package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * A cache over cardinality estimations which additionally allows to replace a cached cardinality via
 * {@link #update(EstimationKey, Cardinality)}.
 * 
 * @param <K> the type of individual items in the plan to use as key for the cache
 */
public interface UpdateableEstimationCache<K extends EstimationKey> extends EstimationCache<K> {

	/**
	 * Updates a cardinality estimation in the cache for the given node.
	 * 
	 * @param theNodes the node to put in the cache
	 * @param theCardinality the cardinality estimate for the given node
	 */
	void update(K theNodes, Cardinality theCardinality);

	/**
	 * Clears the current cache.
	 */
	void clear();

	/**
	 * Provides dummy cache implementation.
	 * 
	 * @param <K> the type of entry
	 * @return a dummy cache
	 */
	static <K extends EstimationKey> UpdateableEstimationCache<K> dummy() {
		// Caches nothing. Every get recomputes through the estimate function on the key's nodes;
		// update, populate, clear and resize are ignored, so estimatedSize stays 0.
		return new UpdateableEstimationCache<K>() {
			@Override
			public void update(K theNodes, Cardinality theCardinality) {
				//nop
			}

			@Override
			public int estimatedSize() {
				return 0;
			}

			@Override
			public Cardinality get(K theNodes, Function<Set<? extends PlanNode>, Cardinality> theEstimateFunc) {
				return theEstimateFunc.apply(theNodes.nodes());
			}

			@Override
			public void populate(Iterator<Map.Entry<K, Cardinality>> theEstimations) {
				//nop
			}

			@Override
			public void populate(K key, Cardinality estimation) {
				//nop
			}

			@Override
			public void clear() {
				//nop
			}

			@Override
			public void resize(int maxWeight) {
				//nop
			}
		};
	}
}
