package com.selrobex.drasator.security.shiro.cache;

import com.selrobex.common.base.Duration;

import java.util.concurrent.TimeUnit;

import org.apache.shiro.cache.AbstractCacheManager;
import org.apache.shiro.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Ticker;
import shadow.com.google.common.google.common.cache.CacheBuilder;

/**
 * Create a simple in-memory time bounded cache for Shiro.
 *
 */
public class TimeConstrainedCacheManager extends AbstractCacheManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeConstrainedCacheManager.class);

    /**
     * Our cache configuration
     */
    final CacheBuilder<Object, Object> mCacheBuilder;

    /**
     * Create the cache manager with a guava in-memory cache using the given ticker as time source.
     *
     * @param theDuration the duration to wait before expiring after write
     * @param theTicker the time source of the cache
     */
    @VisibleForTesting
    TimeConstrainedCacheManager(Duration theDuration, Ticker theTicker) {
        this(theDuration);
        // Changes the shared builder, so every cache built after this uses the given ticker.
        mCacheBuilder.ticker(theTicker);
    }

    /**
     * Create the cache manager with a guava in-memory cache.
     *
     * @param theDuration the duration to wait before expiring after write
     */
    public TimeConstrainedCacheManager(Duration theDuration) {
        // softValues lets the garbage collector drop entries under memory pressure before they
        // expire. recordStats gives GuavaCache its hit and miss counts. A five-minute Duration
        // becomes 300000 ms after write.
        mCacheBuilder = CacheBuilder.newBuilder().softValues().recordStats()
                                    .expireAfterWrite(theDuration.getMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    protected Cache createCache(String name) {
        LOGGER.debug("creating guava cache for shiro");
        // AbstractCacheManager keeps one cache per name, so this runs once per name and each name
        // gets its own cache.
        return new GuavaCache<>(name, mCacheBuilder.build());
    }
}
