package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * @param <K> The type of the estimation key, keys are required to be immutable and hashable
 * @see com.selrobex.drasator.index.statistics.Statistics
 */
public interface EstimationCache<K extends EstimationKey> {

	/**
	 * Gets the estimated size of the cache.  The resulting value is not required to be exact.
	 *
	 * @return	the estimated size
	 */
	int estimatedSize();


	/**
	 * @param theKey				the key for which an estimation should be returned (or calculated)
	 * @param theEstimateFunc		The estimation function, gets a set of {@link com.selrobex.drasator.plan.PlanNode}
	 *                              and returns a {@link Cardinality estimation}
	 * @return		the cardinality of the supplied set of plan nodes
	 */
	Cardinality get(K theKey, Function<Set<? extends PlanNode>, Cardinality> theEstimateFunc);

	/**
	 * Pre-populate the cache with the estimations for the particular keys
	 * @param theEstimations		iterator with entries from keys to the cardinality estimations
	 */
	void populate(Iterator<Map.Entry<K, Cardinality>> theEstimations);

	/**
	 * Pre-populate the cache with the estimation for particular key
	 *
	 * @param key the key
	 * @param estimation estimation for the key
	 */
	void populate(K key, Cardinality estimation);

	/**
	 * Resize the estimation cache
	 *
	 * @param maxWeight maximum weight of the cache
	 */
	void resize(int maxWeight);
}
