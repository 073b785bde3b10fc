/*
 * Base for cache keys that pair a view id with a user key, combining both into a hash computed
 * once at construction.
 */
package com.selrobex.common.cache;

/**
 * A key in a cache shared by several users: the id of the user's view of the cache and the user's own key, so that
 * the keys of different users never collide.
 */
public abstract class BaseCacheKey {

    protected final int mID;

    private final int mHash;

    protected BaseCacheKey(final int theID, final int theKeyHash) {
        mID = theID;
        // E.g. id 2 and key hash 5 give 67, while id 3 with the same key hash gives 98.
        mHash = 31 * theID + theKeyHash;
    }

    public int getID() {
        return mID;
    }

    @Override
    public final int hashCode() {
        return mHash;
    }

    protected String toString(final String theKey) {
        return mID + ":" + theKey;
    }
}
