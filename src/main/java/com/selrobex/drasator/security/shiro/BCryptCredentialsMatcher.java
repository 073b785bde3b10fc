/*
 * Checks a plain password against a stored bcrypt hash and remembers successful checks in a
 * size-bounded Caffeine cache, so repeat logins skip the slow bcrypt work. The cache key pairs a
 * SHA-512 digest of the password with the stored hash, so the plain characters are not held in the
 * key, and a new stored hash gives a new key. Only matches are stored, so a failed check is
 * recomputed on every attempt. The cache's size and its hit, miss, load and eviction counts are
 * exposed as Dropwizard gauges in the registry given at construction.
 */
package com.selrobex.drasator.security.shiro;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.crypto.hash.SimpleHash;
import org.mindrot.jbcrypt.BCrypt;

public final class BCryptCredentialsMatcher implements CredentialsMatcher {
    private static final int DEFAULT_MAX_CACHE_SIZE = 1_000;

    private static final String WEAK_HASH_ALGORITHM = "SHA-512";

    /**
     * Keyed by password digest plus stored hash; the value only marks that the pair was verified.
     */
    private final Cache<CacheEntry, PasswordMatch> mCachedMatches;

    /**
     * Single-value marker: a non-null cache value means the pair matched.
     */
    private enum PasswordMatch { MATCH }

    public BCryptCredentialsMatcher(final MetricRegistry theMetricRegistry) {
        this(DEFAULT_MAX_CACHE_SIZE, theMetricRegistry);
    }

    public BCryptCredentialsMatcher(final int theMaxCacheSize, final MetricRegistry theMetricRegistry) {
        // recordStats is what feeds the hit, miss, load and eviction gauges, which would stay at
        // zero without it. maximumSize caps the entry count and evicts entries past the limit.
        mCachedMatches = Caffeine.newBuilder()
                                 .maximumSize(theMaxCacheSize)
                                 .recordStats()
                                 .build();
        registerCredentialsCacheMetrics(theMetricRegistry);
    }

    private void registerCredentialsCacheMetrics(MetricRegistry theMetricRegistry) {
        // Each gauge reads the cache live whenever metrics are reported. MetricRegistry.register
        // rejects a name that is already registered, so only one matcher can register these names
        // in a given registry.
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheSize(), (Gauge<Long>) mCachedMatches::estimatedSize);
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheHits(), (Gauge<Long>) () -> mCachedMatches.stats().hitCount());
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheMisses(), (Gauge<Long>) () -> mCachedMatches.stats().missCount());
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheLoadSuccesses(), (Gauge<Long>) () -> mCachedMatches.stats().loadSuccessCount());
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheLoadFailures(), (Gauge<Long>) () -> mCachedMatches.stats().loadFailureCount());
        theMetricRegistry.register(MetricsNaming.Kernel.credentialsCacheEvictions(), (Gauge<Long>) () -> mCachedMatches.stats().evictionCount());
    }

    @Override
    public boolean doCredentialsMatch(final AuthenticationToken theToken, final AuthenticationInfo theAuthInfo) {
        UsernamePasswordToken aUPToken = (UsernamePasswordToken) theToken;
        // The token must be a UsernamePasswordToken, since any other token fails the cast. The
        // stored credentials are read through toString as the bcrypt hash string.
        return doMatch(aUPToken.getPassword(), theAuthInfo.getCredentials().toString());
    }

    /**
     * Checks the password against the bcrypt hash, caching only successful matches.
     */
    private boolean doMatch(final char[] thePassword, final String theStrongHash) {
        // When both values are null the result is a match, and when only one is null it is not, so
        // the cache never sees a null.
        if (thePassword == null) {
            if (theStrongHash == null) {
                return true;
            }
            return false;
        }
        if (theStrongHash == null) {
            return false;
        }
        final CacheEntry aCacheEntry = generateCacheEntry(thePassword, theStrongHash);
        // Caffeine stores nothing when the loader returns null. A wrong password is therefore
        // never cached and costs a full bcrypt check each time, while a right one is verified once
        // per key until it is evicted.
        final PasswordMatch aMatch = mCachedMatches.get(aCacheEntry, e -> {
                if (BCrypt.checkpw(new String(thePassword), theStrongHash)) {
                    return PasswordMatch.MATCH;
                }
                return null;
            }
        );
        return aMatch != null;
    }

    /**
     * Generates the CacheEntry
     */
    private CacheEntry generateCacheEntry(final char[] thePassword, final String theStrongHash) {
        // The SHA-512 digest is 64 bytes long and is compared by content in CacheEntry.
        final byte[] aWeakHash = new SimpleHash(WEAK_HASH_ALGORITHM, thePassword).getBytes();
        return new CacheEntry(aWeakHash, theStrongHash);
    }

    /**
     * Cache key with value equality. The digest array needs Arrays.equals and Arrays.hashCode
     * because arrays otherwise compare by identity.
     */
    private static class CacheEntry {

        private final byte[] mPassword;
        private final String mStrongHash;

        CacheEntry(final byte[] thePassword, final String theStrongHash) {
            mPassword = thePassword;
            mStrongHash = theStrongHash;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Computes result = 31 * (31 + Arrays.hashCode(digest)) + hash.hashCode(). The hash is
            // non-null because doMatch returns before building a key when it is null.
            result = prime * result
                     + Arrays.hashCode(mPassword);
            result = prime * result
                     + mStrongHash.hashCode();
            return result;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CacheEntry)) {
                return false;
            }
            final CacheEntry other = (CacheEntry) obj;
            return Arrays.equals(mPassword, other.mPassword) && mStrongHash.equals(other.mStrongHash);
        }
    }
}
