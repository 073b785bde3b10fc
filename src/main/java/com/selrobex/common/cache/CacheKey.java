package com.selrobex.common.cache;

/** 
 * <p>Wraps an arbitrary key object together with a cache partition, optimized for hashing.
 */
public final class CacheKey<K> extends BaseCacheKey {
	
	/**
	 * Used to actually distinguish between keys -- is only
	 * invoked in the case that the hash codes are the same.
	 * 
	 * This is the key which is used for storing in the cache
	 * (e.g., a String, or similar).
	 */
	private final K mKey;

    /**
     * @param theID the unique id identifying this partition of the cache
     * @param theKey the unique key id
     */
    CacheKey(int theID, K theKey) {
        // Calls hashCode() on theKey, so a null key fails with a NullPointerException here. The
        // hash is computed once and passed to the base class.
        super(theID, theKey.hashCode());

        mKey = theKey;
    }

    /**
     * Returns the key
     */
    public K getKey() {
        return mKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        
        if (o == null || !(o instanceof CacheKey)) {
            return false;
        }

        CacheKey<?> that = (CacheKey<?>) o;

        // Keys match only within the same partition id, so equal key objects under different ids
        // stay distinct.
        return mID == that.mID &&
                mKey.equals(that.mKey);
    }

    @Override
    public String toString() {
        return toString(mKey.toString());
    }
}
