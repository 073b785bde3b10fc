/*
 * Adds a cache of cardinality estimates in front of another SelectivityStatistics. The cache is
 * created lazily and at most once from the given supplier. If creating it throws, the error is
 * logged and every later lookup goes straight to the delegate. Keys are sets of plan nodes, so
 * getCardinality, set and the CachedTriplePatternStatistics returned by getTriplePatternStatistics
 * all read and write the same entries.
 */
package com.selrobex.drasator.index.statistics;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.PlanNode;

import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Suppliers;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Decorator class that adds a caching layer to the {@link DelegatingStatistics} implementation.
 */
public class CachingSelectivityStatistics extends DelegatingStatistics {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachingSelectivityStatistics.class);

    private final Supplier<EstimationCache<EstimationKeys.SimpleKey>> mCache;
    private volatile boolean mInitError = false;

    public CachingSelectivityStatistics(SelectivityStatistics theStatistics, Supplier<EstimationCache<EstimationKeys.SimpleKey>> theCacheSupplier) {
        super(theStatistics);
        // Memoizing means the supplier's result is reused; a throwing supplier is not remembered,
        // which is why failures are tracked separately in mInitError.
        mCache = Suppliers.memoize(theCacheSupplier::get);
    }

    protected EstimationCache<EstimationKeys.SimpleKey> getCache() {
        if(!mInitError) {
            try {
                return mCache.get();
            } catch (Exception theE) {
                LOGGER.error("Error while initializing a cardinality estimation cache", theE);
                // After one failure, creation is never attempted again, and callers get null.
                mInitError = true;
            }
        }
        return null;
    }

    public void clear() {
        EstimationCache<EstimationKeys.SimpleKey> aCache = mCache.get();
        // Only an UpdateableEstimationCache can be emptied; other cache kinds are left as they
        // are.
        if (aCache instanceof UpdateableEstimationCache) {
            ((UpdateableEstimationCache) aCache).clear();
        }
    }

    public void set(final Set<? extends PlanNode> nodes, final Cardinality cardinality) {
        EstimationCache<EstimationKeys.SimpleKey> cache = getCache();
        if(cache != null) {
            cache.populate(key(nodes), cardinality);
        }
    }

    protected Cardinality lookup(final EstimationKeys.SimpleKey theKey, final Supplier<Cardinality> theFallback) {
        final EstimationCache<EstimationKeys.SimpleKey> cache = getCache();
        if(cache != null) {
            // The loader ignores its argument and calls the fallback, which runs only on a miss.
            return cache.get(theKey, p -> theFallback.get());
        }
        else {
            return theFallback.get();
        }
    }

    public void resizeCache(PlanNode root) {
        EstimationCacheUtils.resize(getCache(), root);
    }

    @Override
    public Cardinality getCardinality(final Iterable<? extends PlanNode> theOperators, final ConnectableConnection theConnection, final CancelCheck theCheck) {
        // The connection and cancel check are not part of the key, so a cached value is reused
        // across connections.
        return lookup(key(theOperators), () -> super.getCardinality(theOperators, theConnection, theCheck));
    }

    protected EstimationKeys.SimpleKey key(final Iterable<? extends PlanNode> theOperators) {
        // Non-set inputs are copied into an ImmutableSet, so order and duplicates do not matter:
        // [a, b, a] and [b, a] give the same key.
        final Set<PlanNode> aNodes = theOperators instanceof Set ? (Set) theOperators : ImmutableSet.copyOf(theOperators);
        
        return EstimationKeys.simple(aNodes);
    }

    @Override
    public TriplePatternStatistics getTriplePatternStatistics() {
        // A new wrapper is made on each call, but all of them share this instance's cache.
        return new CachedTriplePatternStatistics(super.getTriplePatternStatistics(), this);
    }
}
