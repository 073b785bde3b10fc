/*
 * Builds one process-wide cache of tree pages and tracks the running mean weight of pages recorded
 * against it. The cache holds soft values, uses long keys and is bounded by total page weight. The
 * first successful newCache call sizes it from the heap limit and keeps it in a static field.
 * Later calls return that same shared cache, cast to the caller's element type. The class holds
 * only static state and cannot be instantiated.
 */
package com.selrobex.drasator.index.disk.btree;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedCaches;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.memory.MemoryInfo;
import com.drasator.common.metrics.Metrics;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.cache.Cache;
import shadow.com.google.common.google.common.cache.CacheBuilder;

@Deprecated
public class TreePageCache {

    /**
     * One weigher serves both the cache's weight bound and recordWeight, so the average uses the
     * same measure as the cache limit.
     */
    private static GenericWeigher<Object> CACHE_WEIGHER = new GenericWeigher<Object>();

    /**
     * Stays null until a newCache call sees a positive heap limit; while it is null, newCache
     * returns null.
     */
    private static Supplier<SharedLongCache<TreePage<Object>>> CACHE;

    public static final Metrics.CacheGauge GAUGE = Metrics.cacheGauge();

    public static final RunningAverage AVG_PAGE_SIZE = new RunningAverage();

    private TreePageCache() {
        throw new AssertionError();
    }

    @SuppressWarnings("unchecked")
    public static <T> SharedLongCache<TreePage<T>> newCache(MetricRegistry theMetricRegistry) {
        if (CACHE == null) {
            // A third of the maximum heap becomes the weight budget; if MemoryInfo reports zero or
            // less, no cache is built.
            long aMem = MemoryInfo.getHeapMemMax() / 3;

            if (aMem > 0) {

                // Soft values let the garbage collector drop pages even below the weight limit;
                // concurrency is twice the processor count capped at 64, e.g. 8 cores give 16.
                Cache<LongCacheKey, TreePage<Object>> aCache = CacheBuilder.newBuilder()
                                                                           .softValues()
                                                                           .maximumWeight(aMem)
                                                                           .weigher(CACHE_WEIGHER)
                                                                           .concurrencyLevel(Math.min(64, 2 * Runtime.getRuntime()
                                                                                                                     .availableProcessors()))
                                                                           .build();

                ConcurrentMap<LongCacheKey, TreePage<Object>> aMap = aCache.asMap();

                CACHE = SharedCaches.newSharedLongCache(aMap);
            }
        }

        // The cast through the raw type lets the single Object-typed cache serve every element
        // type.
        return CACHE == null ? null : (SharedLongCache<TreePage<T>>) (SharedLongCache) CACHE.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> void recordWeight(LongCacheKey theKey, TreePage<T> thePage) {
        AVG_PAGE_SIZE.update(CACHE_WEIGHER.weigh(theKey, (TreePage<Object>) thePage));
    }

    private static class RunningAverage implements Gauge<Long> {

        private final LongAdder sum = new LongAdder();

        private final LongAdder count = new LongAdder();

        public void update(long theValue) {
            sum.add(theValue);
            count.increment();
        }

        @Override
        public Long getValue() {
            long aCount = count.longValue();
            // Integer division, and 0 before any update; weights 10 and 13 give 23 / 2 = 11.
            return aCount == 0 ? 0 : (sum.longValue() / aCount);
        }
    }

}
