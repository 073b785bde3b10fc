/*
 * The long-key counterpart of SharedCache: keys are LongCacheKey objects built from this view's id
 * and a primitive long. All reads and writes go to the one map shared with the other views.
 */
package com.selrobex.common.cache;

import java.util.concurrent.ConcurrentMap;

/**
 * One user's view of a cache with long keys shared by several users: its keys carry the id of the view.
 *
 * @param <V> the type of the values
 */
public final class SharedLongCache<V> {

    private final int mID;

    private final ConcurrentMap<LongCacheKey, V> mCache;

    SharedLongCache(final int theID, final ConcurrentMap<LongCacheKey, V> theCache) {
        mID = theID;
        mCache = theCache;
    }

    /**
     * Returns the key of the shared cache for the given key of this view.
     */
    public LongCacheKey key(final long theKey) {
        // The key is built from the view's id, so the same long given by two views maps to two
        // entries.
        return new LongCacheKey(mID, theKey);
    }

    public V get(final LongCacheKey theKey) {
        return mCache.get(theKey);
    }

    public V put(final LongCacheKey theKey, final V theValue) {
        return mCache.put(theKey, theValue);
    }

    public V remove(final LongCacheKey theKey) {
        return mCache.remove(theKey);
    }

    /**
     * Returns the number of entries of this view.
     */
    public long size() {
        // Counts by scanning all keys of the shared map and keeping those that carry this view's
        // id.
        return mCache.keySet().stream().filter(theKey -> theKey.getID() == mID).count();
    }

    /**
     * Returns the whole shared cache.
     */
    public ConcurrentMap<LongCacheKey, V> getCache() {
        return mCache;
    }
}
