/*
 * Keeps optimized plans in a concurrent map keyed by PlanCacheKey. get builds a PlanCacheContext,
 * looks the key up, and on anything but Reused runs the optimizer, storing the result unless the
 * lookup said KeepNotReused. Stored plans have their constants canonicalized through the context,
 * and a reused plan has them restored for the requesting query. With a name, hit-ratio and size
 * gauges are registered; without one, a local gauge only times lookups.
 */
package com.selrobex.drasator.plan.cache;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.selrobex.common.cache.Caches;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.common.metrics.Metrics;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * A simple {@link PlanCache} implementation.
 */
public final class SimplePlanCache implements PlanCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(SimplePlanCache.class);

    private final Map<PlanCacheKey, CachedPlan> mCache;

    private final Metrics.CacheGauge mCacheMetrics;

    public SimplePlanCache(final MetricRegistry theMetricsRegistry) {
        this("plan.cache", theMetricsRegistry);
    }

    public SimplePlanCache(final String theName, final MetricRegistry theMetricRegistry) {
        mCache = Caches.newConcurrentCache(50, 500, 4);
        // With a null name nothing is registered, the ratio always reads 0.0, and hit does
        // nothing.
        if (theName != null) {
            mCacheMetrics = Metrics.cacheGauge(theMetricRegistry, MetricsNaming.Database.planCache(Preconditions.checkNotNull(theName)) + ".ratio");
            Metrics.gauge(theMetricRegistry, MetricsNaming.Database.planCache(Preconditions.checkNotNull(theName)) + ".size", mCache::size);
        }
        else {
            mCacheMetrics = new Metrics.CacheGauge() {
                final Timer aTimer = new Timer();

                @Override
                public void hit() {

                }

                @Override
                public Timer.Context lookup() {
                    return aTimer.time();
                }

                @Override
                public Double getValue() {
                    return 0.0;
                }
            };
        }
    }

    @Override
    public boolean isEmpty() {
        return mCache.isEmpty();
    }


    @Override
    public void remove(PlanCacheKey theCacheKey) {
        // The assertion is checked only when assertions are enabled.
        assert theCacheKey != null;

        // Removing an absent key does nothing, and the plan is rendered for the debug log only
        // when an entry was actually removed.
        CachedPlan aCached = mCache.remove(theCacheKey);
        if (aCached != null && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Invalidating plan:\n{}", new ExplainRenderer().render(aCached.getOptimizedPlan()));
        }
    }

    @Override
    public PlanReuseResult get(Plan theUnoptimizedPlan, OptimizationContext theContext, Function<Plan, OptimizationResult> theOptimizer) {
        PlanCacheContext aCacheContext = new PlanCacheContext(theUnoptimizedPlan, theContext);

        PlanReuseResult aReuseResult = lookup(aCacheContext);

        // A cache miss counts as New, which is neither Reused nor KeepNotReused, so the freshly
        // optimized plan is stored.
        ReuseDecision aReuseDecision = aReuseResult == null ? ReuseDecision.New : aReuseResult.getDecision();

        Stopwatch sw = null;

        // For example, a lookup returning ReplaceNotReused leads to re-optimization, and add
        // overwrites the entry under the same key.
        if (aReuseDecision != ReuseDecision.Reused) {

            if (LOGGER.isDebugEnabled()) {
                sw = Stopwatch.createStarted();
            }

            OptimizationResult aResult = theOptimizer.apply(theUnoptimizedPlan);

            Plan aOptimizedPlan = aResult.getPlan();

            if (LOGGER.isDebugEnabled()){
                sw.stop();
                LOGGER.debug("Plan optimized in {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
            }

            if (aReuseDecision != ReuseDecision.KeepNotReused) {
                add(aCacheContext, aOptimizedPlan, aResult.getReuseFunction());
            }

            // The returned decision is the one from the lookup (New, ReplaceNotReused or
            // KeepNotReused), not one from the new plan's decision function.
            return new PlanReuseResult(aOptimizedPlan, aReuseDecision, aCacheContext.getCacheKey());
        }
        else {
            return aReuseResult;
        }
    }

    @VisibleForTesting
    void add(PlanCacheContext theContext, Plan theOptimizedPlan, ReuseDecisionFunction theDecisionFunction) {
        // Only functions that are not fixed, or fixed at Reused, are stored; for example, a plan
        // with NEVER_REUSE is never cached, while one from reuseIfAllInlinable is.
        if (theDecisionFunction.getConstant().orElse(ReuseDecision.Reused) == ReuseDecision.Reused) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Caching plan:\n{}", PlanUtil.toString(theOptimizedPlan));
            }

            // The canonicalized plan is stored with its decision function and the context's
            // constant map, which later lookups use to obtain an inverse map.
            mCache.put(theContext.getCacheKey(),
                       new CachedPlan(theContext.canonicalizeConstants(theOptimizedPlan),
                                      theDecisionFunction,
                                      theContext.getConstantMap()));
        }
    }

    @Override
    public void clear() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Clearing {} cached plans", mCache.size());
        }

        mCache.clear();
    }

    @VisibleForTesting
    Map<PlanCacheKey, CachedPlan> getPlans() {
        // The returned view is read-only, but it reflects later changes to the cache.
        return Collections.unmodifiableMap(mCache);
    }

    int size() {
        return mCache.size();
    }

    @VisibleForTesting
    public PlanReuseResult lookup(final PlanCacheContext theContext) {
        // Every call counts as a lookup, while only Reused outcomes count as hits; the ratio gauge
        // is built from these two counts.
        mCacheMetrics.lookup();

        CachedPlan aCachedPlan = mCache.get(theContext.getCacheKey());
        if (aCachedPlan == null) {
            return null;
        }

        // The inverse map comes from the cached entry and the requesting context, and it is both
        // used for the reuse check and carried in the result.
        UnaryOperator<Constant> aInverseMap = aCachedPlan.getInverseMap(theContext);

        ReuseDecision aDecision = aCachedPlan.isReusableFor(theContext, aInverseMap);

        if (aDecision == ReuseDecision.Reused) {
            mCacheMetrics.hit();
        }

        Plan aOptPlan = aCachedPlan.getOptimizedPlan();

        // Only a reused plan has its constants restored; a non-reused result carries the plan as
        // stored, and get then re-optimizes instead of using it.
        return aDecision == ReuseDecision.Reused
               ? PlanReuseResult.reused(theContext.restoreConstants(aOptPlan), theContext.getCacheKey(), aInverseMap)
               : PlanReuseResult.notReused(aOptPlan, aDecision, theContext.getCacheKey(), aInverseMap);
    }
}
