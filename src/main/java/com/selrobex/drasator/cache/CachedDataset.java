package com.selrobex.drasator.cache;

import com.drasator.stark.IRI;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *     An abstract representation of a dataset (either whole or a graph) that has been cached.
 * </p>
 */
public abstract class CachedDataset {

    /** sentinel value indicating an empty database in the cache. */
    public static final String EMPTY_DATABASE = "";


    /** Cache name of the cached dataset. */
    private final IRI mCacheName;

    /** Name of the database holding the cached data. */
    private final String mDatabase;

    /** Script to refresh the cached data (possibly null). */
    private final String mRefreshScript;

    /** Target for the data cache. */
    private final CacheTarget mTarget;

    /**
     * @param cacheName  the name of the cached graph
     * @param database   the name of the memory database
     * @param refreshScript the optional script to refresh the cached data.  Can be null.
     * @param target the database to use for this graph
     */
    protected CachedDataset(final IRI cacheName, final String database, @Nullable final String refreshScript, final CacheTarget target) {
        // Only the refresh script may be null. The database name may be empty, because only null
        // is rejected.
        Preconditions.checkNotNull(cacheName);
        Preconditions.checkNotNull(database);
        Preconditions.checkNotNull(target);

        mCacheName = cacheName;
        mDatabase = database;
        mRefreshScript = refreshScript;
        mTarget = target;
    }

    /**
     * @return the cache name for this cached dataset.
     */
    public IRI getName() {
        return mCacheName;
    }

    /**
     * @return the name of the memory database used by this instance.
     */
    public String getDatabase() {
        return mDatabase;
    }

    /**
     * @return an optional script that will refresh this graph
     */
    public String getRefreshScript() {
        // May return null when no refresh script was given.
        return mRefreshScript;
    }

    /**
     * @return the target instance for this dataset
     */
    public CacheTarget getTarget() {
        // Never null; the constructor rejects a null target.
        return mTarget;
    }
}
