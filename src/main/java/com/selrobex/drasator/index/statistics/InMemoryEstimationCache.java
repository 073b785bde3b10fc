/*
 * Caches cardinality estimates keyed by immutable sets of plan nodes, on top of a Caffeine cache.
 * A lookup that misses runs the caller's estimate function on the key's nodes and stores the
 * result. Entries can also be put directly through populate and update. Iteration exposes the
 * current entries. The builder bounds the cache by total weight, where a key weighs its node
 * count, and can make verified cardinalities weigh zero. The simple factory bounds it by entry
 * count instead, and resize sets whichever maximum the cache was built with.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.plan.PlanNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * A simple implementation of {@link com.selrobex.drasator.index.statistics.EstimationCache} based on {@link Cache}
 *
 * @param <K> The type of the estimation key, keys are required to be immutable and hashable
 */
public class InMemoryEstimationCache<K extends EstimationKey> implements UpdateableEstimationCache<K>,
                                                                         IterableEstimationCache<K>
{

	private static final Logger LOGGER = LoggerFactory.getLogger(EstimationCache.class);

	private final Cache<K, Cardinality> mCache;

	private InMemoryEstimationCache(Cache<K, Cardinality> theCache) {
		mCache = theCache;
	}

	public static <K extends EstimationKey> Builder<K> builder(int theMaxNumberOfNodes) {
		return new Builder<>(theMaxNumberOfNodes);
	}

	public static <K extends EstimationKey> InMemoryEstimationCache<K> simple(int theMaxNumberOfEstimations) {
		return new InMemoryEstimationCache<>(Caffeine.newBuilder()
		                                             .maximumSize(theMaxNumberOfEstimations)
		                                             .build());
	}

	@Override
	public Cardinality get(K theNodes, Function<Set<? extends PlanNode>, Cardinality> theEstimateFunc) {
		// A hit returns the stored value without calling the estimate function.
		Cardinality aCardinality = mCache.getIfPresent(theNodes);
		if (aCardinality != null) {
			return aCardinality;
		}

		// Only the key's node set reaches the estimate function. The result is stored even when
		// another caller is computing the same key, and the later put wins.
		aCardinality = theEstimateFunc.apply(theNodes.nodes());
		mCache.put(theNodes, aCardinality);
		return aCardinality;
	}

	@Override
	public int estimatedSize() {
		// Caffeine reports a long estimate, so it is clamped to the int range instead of wrapping
		// on overflow.
		return Ints.saturatedCast(mCache.estimatedSize());
	}

	@Override
	public Iterator<Map.Entry<K, Cardinality>> iterator() {
		// Each live entry is copied into an immutable entry, so callers cannot write values back
		// through the iterator.
		return Iterators.transform(mCache.asMap().entrySet().iterator(),
		                           e -> EstimationCacheUtils.entry(e.getKey(), e.getValue()));
	}

	@Override
	public void populate(Iterator<Map.Entry<K, Cardinality>> theEstimations) {
		theEstimations.forEachRemaining(e -> mCache.put(e.getKey(), e.getValue()));
	}

	@Override
	public void populate(K key, Cardinality estimation) {
		mCache.put(key, estimation);
	}

	@Override
	public void update(K theNodes, Cardinality theCardinality) {
		mCache.put(theNodes, theCardinality);
	}

	@Override
	public void clear() {
		mCache.invalidateAll();
	}

	@Override
	public void resize(int maxWeight) {
		LOGGER.debug("Resizing the estimation cache to the max weight of {}", maxWeight);
		// The new maximum is a weight for caches from the builder and an entry count for those
		// from simple. Caffeine evicts down to it as needed.
		mCache.policy().eviction().ifPresent(ev -> ev.setMaximum(maxWeight));
	}

	/**
	 * The builder of the cache
	 *
	 * @param <K> The type of the estimation key, keys are required to be immutable and hashable
	 */
	public static class Builder<K extends EstimationKey> {
		private final int mWeight;
		private boolean mEvictVerifiedCardinalities = true;

		private Builder(int theMaxWeight) {
			mWeight = theMaxWeight;
		}

		/**
		 * Should the {@link Accuracy#VERIFIED} cardinalities be evicted if the cache is full (by default true)
		 * @param theEvict should the verified cardinalities be evicted
		 * @return builder
		 */
		public Builder<K> evictVerifiedCardinalities(boolean theEvict) {
			mEvictVerifiedCardinalities = theEvict;
			return this;
		}

		/**
		 * Create the cache
		 * @return cache
		 */
		public InMemoryEstimationCache<K> build() {
			Caffeine<K, Cardinality> aCacheBuilder;
			// Weight equals the number of nodes in the key. For example, a three-node key weighs
			// 3, so a maximum weight of 16 fits five such keys.
			if (mEvictVerifiedCardinalities) {
				aCacheBuilder = Caffeine.newBuilder()
				                        .weigher((key, c) -> key.nodes().size());
			}
			else {
				// Verified cardinalities weigh 0 here, so they never count toward the maximum
				// weight and Caffeine's size-based eviction leaves them in place.
				aCacheBuilder = Caffeine.newBuilder()
				                        .weigher((key, c) -> c.accuracy() == Accuracy.VERIFIED ? 0
				                                                                               : key.nodes().size());
			}

			LOGGER.debug("Creating an estimation cache with the max weight of {}", mWeight);
			return new InMemoryEstimationCache<>(aCacheBuilder.maximumWeight(mWeight).build());
		}
	}
}
