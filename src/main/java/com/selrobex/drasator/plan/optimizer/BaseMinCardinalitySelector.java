package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * A common selector that chooses the subscope by minimizing the cardinality. The strategies for searching for the subscope vary.
 *
 */
abstract class BaseMinCardinalitySelector implements SubScopeSelector {

    /**
     * The logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseMinCardinalitySelector.class);
    /**
     * Upper bound on the number of cached estimates, read from a system property, with a default
     * of 10,000.
     */
    private static final long MAX_CACHE_SPACE = SystemUtil.getPropertyAsLong("com.drasator.scope.selector.cache", 10_000L);
    private final long mCardinalityThreshold;

    private final boolean mStopEarly;

    /**
     * An estimator to estimate the cardinality that the set of subscopes will return.
     */
    private final ToLongFunction<Set<PlanNode>> mEstimator;

    /**
     * Creates a selector
     *
     * @param theEstimator            an estimator of the cardinality for a set of subscopes
     * @param theCardinalityThreshold a cardinality threshold; only consider subscopes with cardinalities below the provided value
     */
    BaseMinCardinalitySelector(ToLongFunction<Set<PlanNode>> theEstimator, long theCardinalityThreshold, boolean theStopEarly) {
        mCardinalityThreshold = theCardinalityThreshold;
        mEstimator = theEstimator;
        mStopEarly = theStopEarly;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<PlanNode> select(Iterable<? extends PlanNode> theScope, CancelCheck theCancelPoint) {
        if (Iterables.isEmpty(theScope)) {
            return Collections.emptySet();
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Input:\n{}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(theScope, PlanUtil::toString)), "----");
        }

        final SimpleJoinGraph jGraph = new SimpleJoinGraph(theScope);

        Queue<Set<PlanNode>> aToDo = Queues.newArrayDeque();

        // The cache doubles as the visited set. Once it exceeds its size bound, entries can be
        // evicted, and an evicted set may be estimated and expanded again.
        final Cache<Set<PlanNode>, Long> aEstimateCache = Caffeine.newBuilder()
                                                                  .maximumSize(MAX_CACHE_SPACE)
                                                                  .build(mEstimator::applyAsLong);

        Set<PlanNode> aMinCardinalitySubScope = Collections.emptySet();
        // Starting at the threshold means only estimates strictly below it are accepted. If no set
        // qualifies, the empty set is returned.
        long aMinCardinalityEstimate = mCardinalityThreshold; // ensures the subscope has at least its cardinality lower than the threshold
        int lastSetSize = -1;

        initial(theScope, jGraph, aToDo::add);

        Set<PlanNode> aNext;
        while ((aNext = aToDo.poll()) != null) {
            // once we have a candidate and move on to sets of a different size we are done
            if (mStopEarly && !aMinCardinalitySubScope.isEmpty() && lastSetSize != aNext.size()) {
                break;
            }
            lastSetSize = aNext.size();
            // Cancellation is checked once per polled set.
            theCancelPoint.check();
            // let's not re-evaluate already seen sets
            if (aEstimateCache.getIfPresent(aNext) != null) {
                continue;
            }
            // only estimate sets that are not ruled out
            if (!ignore(aNext)) {
                long estimation = mEstimator.applyAsLong(aNext);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Next subset:\n{}\ncardinality: {}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(aNext, PlanUtil::toString)), estimation, "----");
                }

                // The strict comparison keeps the first set found among equal estimates.
                if (estimation < aMinCardinalityEstimate) {
                    aMinCardinalitySubScope = aNext;
                    aMinCardinalityEstimate = estimation;
                }
                aEstimateCache.put(aNext, estimation);
            }

            // Expansion continues until a candidate exists and stop() agrees to end the search.
            if (aMinCardinalitySubScope.isEmpty() || !stop(aNext, aMinCardinalitySubScope)) {
                successors(aNext, jGraph, aSuccessor -> {
                    // just get rid of stuff that has already been expanded into so there is no chance it could get into the queue multiple times
                    if (aEstimateCache.getIfPresent(aSuccessor) == null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("To do:\n{}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(aSuccessor, PlanUtil::toString)), "----");
                        }
                        aToDo.add(aSuccessor);
                    }
                });
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Final result:\n{}\ncardinality: {}\n{}", Joiner.on(System.lineSeparator()).join(Iterables.transform(aMinCardinalitySubScope, PlanUtil::toString)), aMinCardinalityEstimate, "----");
        }

        return aMinCardinalitySubScope;
    }

    /**
     * Adds the initial sets to the todo queue for processing.
     *
     * @param theScope      the set of plan operators to initialize the todo with
     * @param theJoinGraph  the underlying join graph
     * @param theAddToTodo  the method to add a set to the todo queue
     */
    abstract void initial(Iterable<? extends PlanNode> theScope, SimpleJoinGraph theJoinGraph, Consumer<Set<PlanNode>> theAddToTodo);

    /**
     * Returns whether the set of cardinalities should be ignored on the basis that it is too large to be considered further, or if it simply doesnt satisfy other heuristics such as being disconnected.
     *
     * @param theNext the set of cardinalities to be considered
     * @return {@code true} if the set should be ignored
     */
    abstract boolean ignore(Set<PlanNode> theNext);

    /**
     * Adds to todo all of the successors of the previous set from the join graph.
     *
     * @param thePrev    the set to expand
     * @param theJGraph  the underlying join graph
     * @param theAddToTodo the method to add a set to the todo queue
     */
    abstract void successors(Set<PlanNode> thePrev, SimpleJoinGraph theJGraph, Consumer<Set<PlanNode>> theAddToTodo);

    /**
     * @param theNext          the set to add nodes from
     * @param theMinCardinality the cardinality to beat
     * @return true if the search should be stopped and return the min cardinality subscope
     */
    abstract boolean stop(Set<PlanNode> theNext, Set<PlanNode> theMinCardinality);

}
