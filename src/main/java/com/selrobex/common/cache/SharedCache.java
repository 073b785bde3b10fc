/*
 * A per-user handle on a shared concurrent map whose keys are CacheKey objects tagged with this
 * handle's id. Callers build keys with key and then use get, put and remove, which go straight to
 * the shared map. Instances come from SharedCaches, which hands out the ids.
 */
package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;

/**
 * One user's view of a cache shared by several users: its keys carry the id of the view.
 *
 * @param <K> the type of the keys of the user
 * @param <V> the type of the values
 */
public final class SharedCache<K, V> {

    private final int mID;

    private final ConcurrentMap<CacheKey<K>, V> mCache;

    SharedCache(final int theID, final ConcurrentMap<CacheKey<K>, V> theCache) {
        mID = theID;
        mCache = theCache;
    }

    /**
     * Returns the key of the shared cache for the given key of this view.
     */
    public CacheKey<K> key(final K theKey) {
        // Only keys built here carry this view's id; get, put and remove act on whatever key they
        // are given.
        return new CacheKey<>(mID, theKey);
    }

    public V get(final CacheKey<K> theKey) {
        return mCache.get(theKey);
    }

    public V put(final CacheKey<K> theKey, final V theValue) {
        return mCache.put(theKey, theValue);
    }

    public V remove(final CacheKey<K> theKey) {
        return mCache.remove(theKey);
    }

    /**
     * Returns the number of entries of this view.
     */
    public long size() {
        // Scans every key of the shared map, so the cost grows with the entries of all views, not
        // only this one's.
        return mCache.keySet().stream().filter(theKey -> theKey.getID() == mID).count();
    }

    /**
     * Returns the whole shared cache.
     */
    public ConcurrentMap<CacheKey<K>, V> getCache() {
        // The map returned holds the entries of every view.
        return mCache;
    }
}
