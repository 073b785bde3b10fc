package com.selrobex.common.cache;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * <p>Essentially a {@link Long} but optimized for hashing.
 *
 * All methods match the behaviour of {@link Long}.
 *
 */
public final class LongCacheKey extends BaseCacheKey {

    /**
     * The actual value of this key. This is only invoked in the case that
     * two keys have equal hash codes and this stores the persistent value.
     */
    private final long mKey;

    /**
     * @param theID the unique id identifying this partition of the cache
     * @param theKey the unique key id
     */
    LongCacheKey(int theID, long theKey) {
        // Longs.hashCode folds the high 32 bits into the low 32 bits, so 1L << 32 hashes to 1. It
        // is computed once, here.
        super(theID, Longs.hashCode(theKey));

        mKey = theKey;
    }

    /**
     * Returns the key
     */
    public long getKey() {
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

        if (o == null || !(o instanceof LongCacheKey)) {
            return false;
        }

        LongCacheKey that = (LongCacheKey) o;

        // Keys are equal only when both the partition id and the value match. The value comparison
        // uses primitive ==, with no boxing.
        return mID == that.mID &&
               mKey == that.mKey;
    }

    @Override
    public String toString() {
        return toString(String.valueOf(mKey));
    }
}
