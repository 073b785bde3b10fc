/*
 * Builds executable plans from a connection and a plan, either as given or after running the plan
 * through an optimization pipeline. createOptimized works inside a transaction on the index
 * connection: it builds an optimization context and pipeline, then either optimizes straight away
 * when caching is bypassed or asks the connection's plan cache, which can call back into
 * optimizePlan. optimizePlan swaps constants for ids from the reader's mappings. It then optimizes
 * against a reader whose selectivity statistics go through a per-query estimation cache seeded
 * from the shared one. Projection variable names always come from the unoptimized plan and are
 * passed to each ExecutablePlanImpl.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.QueryPlanReuse;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexTask;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.impl.DelegatingIndexReader;
import com.selrobex.drasator.index.statistics.CachingSelectivityStatistics;
import com.selrobex.drasator.index.statistics.EstimationCache;
import com.selrobex.drasator.index.statistics.EstimationCacheUtils;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.IterableEstimationCache;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.cache.CautiousReuse;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfilingExecutionContext;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfile;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only constant is Instance and it declares no instance fields, so every caller shares the
 * same behaviour.
 */
public enum ExecutablePlanFactory {
	Instance;

	private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanFactory.class);

	public ExecutablePlan create(final ConnectableConnection theConnectableConnection, final Plan thePlan) {
		return create(ExecutionContext.create(theConnectableConnection, thePlan));
	}

	public ExecutablePlan create(final ExecutionContext theContext) {
		// The context's plan is used as is, with no optimization or cache lookup.
		return new ExecutablePlanImpl(theContext, getProjectionVariables(theContext.getPlan()));
	}

	/**
	 * Maps each projected variable id to its name through the plan's var info, keeping projection
	 * order; a plan without a projection node yields an empty mutable list.
	 */
	private List<String> getProjectionVariables(final Plan thePlan) {
		Function<Integer, String> varNames = thePlan.getVarInfo()::getName;
		return PlanNodes.projectionOf(thePlan.getNode())
		                .map(proj -> {
			                return proj.getProjectedVariables()
			                           .stream()
			                           .map(varNames)
			                           .collect(Collectors.toList());
		                })
		                .orElseGet(ArrayList::new);
	}

	/**
	 * True for profiling contexts, for the NEVER reuse option, for the PLAN profile, or when the
	 * root node is a hint node whose PLAN_CACHE hint is OFF. Only the root node is inspected, and
	 * a missing hint counts as ON.
	 */
	private boolean isCacheBypassRequested(OptimizationContext theContext) {
		ExecutionContext execCxt = theContext.getExecutionContext();
		if (execCxt instanceof ProfilingExecutionContext) {
			return true;
		}
		QueryPlanReuse aPlanReuse = execCxt.get(Plans.REUSE_CACHED_PLANS);
		if (aPlanReuse == QueryPlanReuse.NEVER || theContext.getPlanProfile() == PlanProfile.PLAN) {
			return true;
		}
		Plan aPlan = execCxt.getPlan();
		if (aPlan.getNode() instanceof HintNode) {
			HintNode aHintNode = (HintNode) aPlan.getNode();
			return Hints.getHintValue(aHintNode, CoreHints.PLAN_CACHE, Toggle.ON) == Toggle.OFF;
		}
		return false;
	}

	public ExecutablePlan createOptimized(final ExecutionContext theContext) throws ExecutionException {
		ConnectableConnection aConnection = theContext.getConnection();
		Plan aPlan = theContext.getPlan();
		// Names are taken before optimization and shared by both the bypass and the cached path.
		List<String> aProjectionVariables = getProjectionVariables(aPlan);
		// Optional.get throws NoSuchElementException if the connection cannot be viewed as an
		// index connection.
		return IndexUtils.doInTx(
			aConnection.as(IndexConnection.class).get(),
			(IndexTask<ExecutablePlanImpl>) c -> {
				OptimizationContext aOptCxt = OptimizationContext.create(theContext);
				OptimizationPipeline aPipeline = createPipeline(aOptCxt);
				if (isCacheBypassRequested(aOptCxt)) {
					OptimizationResult aOptResult = optimizePlan(theContext, aOptCxt, aPipeline);
					// A bypassed plan is optimized afresh and not handed to the plan cache.
					return new ExecutablePlanImpl(theContext.copyFor(aOptResult.getPlan()), aProjectionVariables);
				}
				PlanCache aCache = c.getPlanCache();
				// The lookup context gains the pipeline's term position predicate, and the same
				// context is used by optimizePlan on a miss, so lookup and optimization see
				// identical settings.
				OptimizationContext aFinalCxt = aOptCxt.toBuilder()
				                                        .termPositionPredicate(aPipeline.getTermPositionPredicate(aOptCxt))
				                                        .build();
				// The loader ignores its argument and optimizes theContext's plan with the final
				// context; it runs only if the cache asks for a fresh plan.
				PlanReuseResult aLookupResult = aCache.get(aPlan, aFinalCxt, theUnoptPlan -> optimizePlan(theContext, aFinalCxt, aPipeline));
				// The context copy is built from the whole reuse result, not only its plan.
				return new ExecutablePlanImpl(theContext.copyFor(aLookupResult), aProjectionVariables);
			}
		);
	}

	/**
	 * The profile picks the pipeline steps, the connection may then adjust the builder, and the
	 * reuse function is derived from the plan root and the REUSE_CACHED_PLANS option.
	 */
	private OptimizationPipeline createPipeline(final OptimizationContext theOptContext) {
		ExecutionContext aExecutionContext = theOptContext.getExecutionContext();
		ConnectableConnection aConnection = aExecutionContext.getConnection();
		Plan aPlan = theOptContext.getExecutionContext().getPlan();
		OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(theOptContext.getPlanProfile());
		aConnection.optimize(aBuilder);
		aBuilder.reuseFunction(getDefaultReuseFunction(aPlan, aExecutionContext.get(Plans.REUSE_CACHED_PLANS)));
		return aBuilder.build();
	}

	private OptimizationResult optimizePlan(final ExecutionContext theContext,
	                                        final OptimizationContext theOptContext,
	                                        final OptimizationPipeline thePipeline) {
		Plan aPlan = theContext.getPlan();
		IndexReader aReader = theContext.getReader();
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Unoptimized plan:\n" + PlanUtil.toString(aPlan));
		}
		// Constants are replaced by ids from the reader's mappings; the dataset and var info are
		// carried over unchanged.
		Plan aWithIDs = Plan.create(AssignConstantIds.assign(aPlan.getNode(), aReader.getMappings()),
		                            aPlan.getQueryDataset(),
		                            aPlan.getVarInfo());

		// Rebuilding the context around the wrapped reader makes every estimate during this run go
		// through the per-query estimation cache.
		OptimizationContext aContext = theOptContext.builder(setupEstimationCache(aReader, aWithIDs))
		                                            .build();
		OptimizationResult aResult = thePipeline.execute(aWithIDs, aContext);
		if (LOGGER.isDebugEnabled()) {
			// Costing the optimized plan for the log happens only when debug logging is on.
			LOGGER.debug("Optimized plan:\n" + PlanUtil.toString(aContext.getCosts().costOf(aResult.getPlan().getNode())));
		}
		return aResult;
	}

	/**
	 * Wraps the reader so getStatistics returns caching statistics, while other reader calls
	 * follow DelegatingIndexReader. The supplier builds an in-memory cache for the plan's node.
	 * When the shared cache can be iterated, it copies in the shared entries, turning each key
	 * into a simple key over its mapped scan nodes.
	 */
	IndexReader setupEstimationCache(final IndexReader theReader, final Plan thePlan) {
		UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aSharedCache = theReader.getStatistics().getEstimationCache();
		QueryDataset aDataset = thePlan.getQueryDataset();
		BiFunction<EstimationKeys.KeyWithDataset, Set<ScanNode>, EstimationKeys.SimpleKey> aTransformer = (theKey, theMapped) -> {
			// A key whose dataset equals the plan's dataset becomes a simple key over the mapped
			// scan nodes; a key for any other dataset gives null.
			return theKey.dataset().equals(aDataset) ? EstimationKeys.simple(theMapped) : null;
		};
		SelectivityStatistics aCachedStatistics =
			new CachingSelectivityStatistics(theReader.getStatistics(), () -> {
				EstimationCache<EstimationKeys.SimpleKey> aQueryCache = EstimationCacheUtils.inMemoryCache(thePlan.getNode());
				if (aSharedCache instanceof IterableEstimationCache<?>) {
					EstimationCacheUtils.populate(aQueryCache, (IterableEstimationCache<EstimationKeys.KeyWithDataset>) aSharedCache, thePlan, aTransformer);
				}
				return aQueryCache;
			});
		return new DelegatingIndexReader(theReader) {
			@Override
			public SelectivityStatistics getStatistics() {
				return aCachedStatistics;
			}
		};
	}

	/**
	 * Chooses the reuse decision function for the given plan:
	 * <ul>
	 *     <li>Update plans other than SPARQL modify plans never reuse cached plans</li>
	 *     <li>If the {@link Plans#REUSE_CACHED_PLANS} option is set to {@link QueryPlanReuse#CARDINALITY}, plans are
	 *     reused cautiously based on cardinality</li>
	 *     <li>Otherwise cached plans are always reused</li>
	 * </ul>
	 */
	public static ReuseDecisionFunction getDefaultReuseFunction(final Plan thePlan, final QueryPlanReuse aPlanReuse) {
		PlanNode aRoot = thePlan.getNode();
		// Only the root node is tested, so an update node nested below a non-update root does not
		// force NEVER_REUSE.
		if ((aRoot instanceof UpdatePlanNode) && !(aRoot instanceof ModifyOperator)) {
			return ReuseDecisionFunctions.NEVER_REUSE;
		}
		// Any other option value, including null and NEVER, yields ALWAYS_REUSE; NEVER is already
		// handled by the cache bypass in createOptimized.
		return aPlanReuse == QueryPlanReuse.CARDINALITY ? new CautiousReuse() : ReuseDecisionFunctions.ALWAYS_REUSE;
	}
}
