/*
 * Creates suppliers of SharedCache and SharedLongCache views over one caller-supplied map, giving
 * each view a fresh id.
 */
package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * Shares one cache between several users: each call of the returned supplier gives a new view of the cache with its
 * own id, so the same key of two users denotes two entries.
 */
public final class SharedCaches {

    /**
     * One counter serves both kinds of view and every map; incrementAndGet makes the first id 1,
     * and ids repeat only after the int counter wraps.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    private SharedCaches() {
        throw new AssertionError();
    }

    public static <V> Supplier<SharedLongCache<V>> newSharedLongCache(final ConcurrentMap<LongCacheKey, V> theCache) {
        // Each get on the supplier makes a new view, so calling it twice gives two views whose
        // equal keys name different entries.
        return () -> new SharedLongCache<>(IDS.incrementAndGet(), theCache);
    }

    public static <K, V> Supplier<SharedCache<K, V>> newSharedCache(final ConcurrentMap<CacheKey<K>, V> theCache) {
        return () -> new SharedCache<>(IDS.incrementAndGet(), theCache);
    }
}
