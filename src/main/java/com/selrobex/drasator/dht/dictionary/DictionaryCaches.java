/*
 * Builds the two Caffeine caches that dictionaries use, sized from the heap budgets that the
 * memory configuration gives the dictionary value and index caches. The value cache, id to value,
 * is bounded by total weight as computed by VALUE_WEIGHER. The index cache, value to id, is
 * bounded by entry count. Each cache's map is wrapped by SharedCaches into a supplier, and the
 * getters return whatever those suppliers produce.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.cache.CacheKey;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedCache;
import com.selrobex.common.cache.SharedCaches;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.drasator.DrasatorConfiguration;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.drasator.stark.Value;
import com.drasator.stark.util.ValueWeigher;

import java.util.function.Supplier;

import shadow.com.google.inject.google.inject.Inject;

public final class DictionaryCaches {

    public static final ValueWeigher<LongCacheKey> VALUE_WEIGHER = new ValueWeigher<>(24);

    private final long mValueCacheMemLimit;

    private final Supplier<SharedLongCache<Value>> mValueCacheSupplier;

    private final long mIndexCacheMemLimit;
    private final int mIndexCacheSizeLimit;

    private final Supplier<SharedCache<Value, Number>> mIndexCacheSupplier;

    @Inject
    public DictionaryCaches(DrasatorConfiguration theConfiguration) {
        this(theConfiguration.getMemoryConfiguration());
    }

    public DictionaryCaches(MemoryConfiguration aMemConfig) {

        mValueCacheMemLimit = aMemConfig.getMemory(MemoryConfiguration.HeapComponent.DICT_VALUE_CACHE);
        // executor(Runnable::run) makes Caffeine run its maintenance and eviction work on the
        // calling thread instead of a background pool.
        final Cache<LongCacheKey, Value> valueCache = Caffeine.newBuilder()
                .initialCapacity(1024)
                .maximumWeight(mValueCacheMemLimit)
                .weigher(VALUE_WEIGHER)
                .executor(Runnable::run)
                .build();

        mValueCacheSupplier = SharedCaches.newSharedLongCache(valueCache.asMap());

        // The entry limit assumes 2048 bytes per index entry, so a 1 GiB budget gives 524288
        // entries. The 32 GiB cap keeps the quotient at most 16777216, which the int cast cannot
        // overflow.
        mIndexCacheMemLimit = aMemConfig.getMemory(MemoryConfiguration.HeapComponent.DICT_INDEX_CACHE);
        // capped at 32gb
        mIndexCacheSizeLimit = (int) (Math.min(mIndexCacheMemLimit, 34359738368L) / 2048);
        // Bounded by entry count rather than by weight, unlike the value cache.
        final Cache<CacheKey<Value>, Number> indexCache = Caffeine.newBuilder()
                .initialCapacity(1024)
                .maximumSize(mIndexCacheSizeLimit)
                .executor(Runnable::run)
                .build();

        mIndexCacheSupplier = SharedCaches.newSharedCache(indexCache.asMap());
    }

    public SharedCache<Value, Number> getIndexCache() {
        return mIndexCacheSupplier.get();
    }

    public SharedLongCache<Value> getValueCache() {
        return mValueCacheSupplier.get();
    }

    public int getIndexCacheSizeLimit() {
        return mIndexCacheSizeLimit;
    }

    public long getIndexCacheMemLimit() {
        return mIndexCacheMemLimit;
    }

    public long getValueCacheMemLimit() {
        return mValueCacheMemLimit;
    }
}
