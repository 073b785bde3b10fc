/*
 * Rewrites a query's plan before optimization so that the patterns of a hinted cached graph are
 * sent to the cache target. A hint node sets the active cache for its subtree. Each GRAPH block,
 * or virtual-graph service call, whose constant graph is that cache's graph becomes a service call
 * to the target. Inside that call, every scope, scan and property path in the graph is renamed to
 * the cache's name. The Factory gives each database a connectable whose connections put this
 * rewriter first in the pre-optimization stage.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.Transaction;
import com.drasator.stark.IRI;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * Answers a query's patterns of a cached graph from its copy on the cache target when the query's hint
 * {@link CachedDatasetNameHint cached.dataset.name} names the cache (<code>none</code> turns the cache off): each
 * <code>GRAPH &lt;graph&gt; { ... }</code> of the cached graph under the hint becomes a call of the target's service
 * with the pattern in the cache's graph. A connectable of every database adds it to the queries' optimizers.
 */
final class CachedGraphRewriter extends VisitingPlanNodeOptimizer {

	/**
	 * Resolves the cache that a hint names and the endpoint and service of its target.
	 */
	private final CacheManager mCaches;

	private CachedGraphRewriter(final CacheManager theCaches) {
		mCaches = theCaches;
	}

	@Override
	public String name() {
		return "cache.graphs";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new OptimizingVisitor() {

			// Holds the cache of the innermost enclosing hint, or null outside any hint or under
			// none; only patterns visited while it is set are rewritten.
			private CachedGraph mCache;

			@Override
			protected PlanNode transform(final HintNode theNode) {
				// The enclosing hint's cache is saved so that the finally block restores it when
				// this subtree is done; a nested hint's cache therefore applies only inside that
				// nested hint.
				final CachedGraph aOuter = mCache;
				final Hint<?> aHint = theNode.hints().get(CachedDatasetNameHint.NAME);
				try {
					if (aHint != null) {
						// String.valueOf lets a hint value of any type be looked up by its text.
						mCache = CachedDatasetNameHint.NONE.equals(aHint.value()) ? null : mCaches.queried(String.valueOf(aHint.value()));
						// the user's permission and the cache are looked up on every run, so the plan is not kept in the plan cache
						mReuseFunction = mCache == null ? mReuseFunction : ReuseDecisionFunctions.NEVER_REUSE;
					}
					// Children are transformed while mCache is set, so the scope and service
					// overrides see this hint's cache.
					return super.transform(theNode);
				}
				finally {
					mCache = aOuter;
				}
			}

			@Override
			protected PlanNode transform(final ScopeNode theNode) {
				// The whole GRAPH block is replaced, so this visitor does not revisit its inner
				// patterns; cached renames them itself.
				return isCached(theNode) ? cached(theNode) : super.transform(theNode);
			}

			@Override
			protected PlanNode transform(final ServicePlanNode theNode) {
				// a virtual graph's pattern is already a call of its service
				if (mCache != null && theNode.getQuery() instanceof LogicalServiceQuery && theNode.getQuery().serviceTerm().isConstant()
				    && mCache.getGraphName().equals(theNode.getQuery().serviceTerm().getValue().value())) {
					// The service body is wrapped in a scope whose context is already the cache's
					// name, and then handled like a GRAPH block.
					return cached(PlanNodes.scope().context(Expressions.constant(mCache.getName())).join(((LogicalServiceQuery) theNode.getQuery()).body()).build());
				}
				return super.transform(theNode);
			}

			private boolean isCached(final HasContext theNode) {
				final QueryTerm aContext = theNode.getContext();
				// Only a constant context that names the cached graph matches; a variable graph
				// such as GRAPH ?g is left to the usual evaluation.
				return mCache != null && aContext != null && Expressions.isConstant(aContext) && mCache.getGraphName().equals(aContext.getValue().value());
			}

			/**
			 * The pattern, in the graph of the cache, as a call of the service of its target
			 */
			private PlanNode cached(final PlanNode thePattern) {
				// Renames every scope, scan and property path in the cached graph to the cache's
				// name, so the target is asked about the graph that holds the copy.
				final PlanNode aPattern = TransformingPlanNodeVisitor.transform(thePattern, new TransformingPlanNodeVisitor() {
					private PlanNode move(final HasContext theNode, final PlanNode theDefault) {
						return isCached(theNode) ? theNode.toBuilder().context(Expressions.constant(mCache.getName())).build() : theDefault;
					}

					@Override
					protected PlanNode transform(final ScopeNode theNode) {
						final PlanNode aNode = super.transform(theNode);
						// Children are transformed first and the scope itself afterwards, and the
						// scope is renamed only if the result is still a ScopeNode.
						return aNode instanceof ScopeNode ? move((ScopeNode) aNode, aNode) : aNode;
					}

					@Override
					protected PlanNode transform(final ScanNode theNode) {
						return move(theNode, theNode);
					}

					@Override
					protected PlanNode transform(final PropertyPathPlanNode theNode) {
						return move(theNode, theNode);
					}
				});
				// The entry's key is the target's endpoint IRI and its value is the service that
				// answers that endpoint.
				final Map.Entry<IRI, Service> aService = mCaches.service(mCache);
				return PlanNodes.serviceOf(new LogicalServiceQuery(aService.getValue(), aService.getKey(), aPattern));
			}
		};
	}

	/**
	 * Gives every database a connectable whose connections add the rewriter to the queries' optimizers.
	 */
	static final class Factory implements ConnectableFactory<Connectable> {

		/**
		 * A provider is held so that the manager is fetched only when a connection opens, not when
		 * the factory is built.
		 */
		private final Provider<CacheManager> mCaches;

		@Inject
		Factory(final Provider<CacheManager> theCaches) {
			mCaches = theCaches;
		}

		@Override
		public Optional<Connectable> create(final ConnectableMetadata theMetadata, final Index theIndex) {
			// The connectable has no state of its own, so initialize and close do nothing.
			return Optional.of(new Connectable() {
				@Override
				public void initialize(final Liveness theAlive) {
				}

				@Override
				public void close() {
				}

				@Override
				public ConnectableConnection openConnection(final ConnectionContext theContext) {
					return new RewritingConnection(mCaches.get());
				}
			});
		}

		@Override
		public Optional<Connectable> restore(final ConnectableMetadata theMetadata, final Index theIndex, final Backup theBackup, final PrintStream theValidation) {
			// Nothing is written to a backup, so a restore just creates a fresh connectable.
			return create(theMetadata, theIndex);
		}
	}

	private static final class RewritingConnection implements ConnectableConnection {

		private final CacheManager mCaches;

		/**
		 * close only clears this flag, because the connection holds nothing to release.
		 */
		private boolean mOpen = true;

		private RewritingConnection(final CacheManager theCaches) {
			mCaches = theCaches;
		}

		@Override
		public <T> Optional<T> as(final Class<T> theType, final Options theOptions) {
			return Optional.empty();
		}

		@Override
		public boolean isOpen() {
			return mOpen;
		}

		@Override
		public void close() {
			mOpen = false;
		}

		@Override
		public Set<QueryRewriting> getQueryRewritings() {
			return Collections.emptySet();
		}

		@Override
		public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theBuilder) {
			// addFirst places the rewriter ahead of the stage's other optimizers, so those
			// optimizers receive the rewritten service calls.
			theBuilder.builderForStage(OptimizationPipeline.Stage.PreOptimization).addFirst(new CachedGraphRewriter(mCaches));
		}

		@Override
		public Options getConnectionProperties() {
			return Options.empty();
		}

		@Override
		public void join(final Transaction theTransaction) {
		}
	}
}
