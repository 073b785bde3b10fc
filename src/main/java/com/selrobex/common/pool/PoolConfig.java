/*
 * Collects pool settings in a mutable builder that subclasses turn into a Pool through create,
 * reading mMinPool and the commons-pool Config in mConfig. Each setter changes mConfig in place
 * and returns this, so calls chain. A later call overrides an earlier one that touches the same
 * field, as the three capacity modes do with whenExhaustedAction.
 */
package com.selrobex.common.pool;

import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.impl.GenericObjectPool;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * The configuration of a {@link Pool}: its size, what happens when all its objects are in use, and when idle objects
 * expire.
 */
public abstract class PoolConfig<T, E extends Exception> {

    /** the number of objects created with the pool */
    protected int mMinPool = 0;

    protected final GenericObjectPool.Config mConfig = new GenericObjectPool.Config();

    protected PoolConfig() {
        // Defaults allow at most 8 objects in use and 8 idle, and obtaining blocks when all are in
        // use; a maxWait of -1 makes that wait unbounded.
        mConfig.maxActive = 8;
        mConfig.maxIdle = 8;
        mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        mConfig.maxWait = -1;
    }

    /**
     * Sets the number of idle objects kept in the pool.
     */
    public PoolConfig<T, E> maxIdle(final int theMaxIdle) {
        mConfig.maxIdle = theMaxIdle;
        return this;
    }

    /**
     * Sets the number of objects that can be in use at once.
     */
    public PoolConfig<T, E> maxPool(final int theMax) {
        // Zero or a negative value is rejected with IllegalArgumentException before mConfig is
        // touched.
        Preconditions.checkArgument(theMax > 0, "The maximum must be positive");
        mConfig.maxActive = theMax;
        return this;
    }

    /**
     * Sets the number of objects created with the pool and kept idle at least.
     */
    public PoolConfig<T, E> minPool(final int theMin) {
        Preconditions.checkArgument(theMin >= 0, "The minimum cannot be negative");
        mMinPool = theMin;
        mConfig.minIdle = theMin;
        return this;
    }

    /**
     * When all the objects are in use, a new one is created anyway.
     */
    public PoolConfig<T, E> growAtCapacity() {
        mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_GROW;
        return this;
    }

    /**
     * When all the objects are in use, obtaining one fails.
     */
    public PoolConfig<T, E> failAtCapacity() {
        mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
        return this;
    }

    /**
     * When all the objects are in use, obtaining one waits at most the given time for one to be released.
     */
    public PoolConfig<T, E> blockAtCapacity(final long theTime, final TimeUnit theUnit) {
        mConfig.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
        // toMillis truncates, so 1500 microseconds becomes 1 ms and anything under a millisecond
        // becomes 0.
        mConfig.maxWait = theUnit.toMillis(theTime);
        return this;
    }

    /**
     * Idle objects never expire.
     */
    public PoolConfig<T, E> noExpiration() {
        // Both are set to -1, so neither idle time nor an eviction run removes objects.
        mConfig.minEvictableIdleTimeMillis = -1;
        mConfig.timeBetweenEvictionRunsMillis = -1;
        return this;
    }

    /**
     * Objects idle for the given time are destroyed.
     */
    public PoolConfig<T, E> expiration(final long theTime, final TimeUnit theUnit) {
        mConfig.minEvictableIdleTimeMillis = theUnit.toMillis(theTime);
        // Eviction runs every half of the idle time, but not more often than once a second. For
        // example, 10 minutes gives runs every 300000 ms, while 1 second gives max(1000, 500) =
        // 1000 ms.
        mConfig.timeBetweenEvictionRunsMillis = Math.max(1000, theUnit.toMillis(theTime) / 2);
        return this;
    }

    /**
     * Creates the pool.
     */
    public abstract Pool<T, E> create();
}
