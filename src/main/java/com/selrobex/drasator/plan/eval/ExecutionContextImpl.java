/*
 * Holds everything one query evaluation needs (connection, optimized plan, monitor, options,
 * memory context, dictionary, graph filter and graph mapper) and hands it to operators through
 * ExecutionContext. Instances come only from BuilderImpl, since the constructor is private.
 * toBuilder and copyFor derive further contexts that share the connection, monitor, metrics and
 * closeable registry. A run is expected to call preexecute before evaluation, which reserves
 * memory blocks and signals the monitor, and close afterwards, which pushes metrics and closes the
 * monitor, local blocks, dictionary and registered closeables. Solution factories and the
 * cardinality notifier are created lazily on first request.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.DelegatingQueryMappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.EstimationKeys;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.index.statistics.UpdateableEstimationCache;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCache;
import com.selrobex.drasator.plan.cache.PlanCacheKey;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.LazySolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProviders;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Suppliers;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Queues;

public final class ExecutionContextImpl implements ExecutionContext {

	/**
	 * The logger is keyed to the ExecutionContext interface, so its output appears under that name
	 * rather than this class.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);

	private final ConnectableConnection mConnection;

	private final IndexConnection mIndexConnection;

	private final PlanReuseResult mCachedPlan;

	private final ExecutionMonitor mExecutionMonitor;
	/**
	 * Memoized on first use and always built with lazy solutions switched off, so it always yields
	 * a lean factory.
	 */
	private final Supplier<SolutionFactory<?>> mSolutionFactory;
	/**
	 * Memoized on first use and driven by this context's LAZY_SOLUTIONS option, so it is lazy only
	 * when that option is on and a dictionary was passed in.
	 */
	private final Supplier<SolutionFactory<?>> mLazySolutionFactory;

	private final MemoryContext mMemoryContext;

	private final Options mOptions;

	private final CachedActiveGraph mCachedActiveGraph;
	private final GraphFilter mGraphFilter;
	private final GraphMapper mGraphMapper;
	private final ServiceRegistry mServiceRegistry;

	private final QueryMappingDictionary mMappings;

	/**
	 * Shared by reference with contexts derived through toBuilder, so closing any of them closes
	 * what has been registered through all of them.
	 */
	private final Collection<AutoCloseable> mCloseableRegistry;

	private final QueryMetrics mQueryMetrics;
	/**
	 * Created on the first call to getCardinalityNotifier.
	 */
	private CardinalityFeedbackNotifier mCardinalityNotifier;

	/**
	 * Names of the stored queries currently being evaluated, appended in entry order; stays null
	 * until the first enterQuery.
	 */
	private Queue<String> mQueryNames;

	/**
	 * Set at the start of close so that repeated calls return at once.
	 */
	private boolean mClosed = false;

	private ExecutionContextImpl(
		ConnectableConnection theConnection,
		PlanReuseResult thePlan,
		ExecutionMonitor theExecutionMonitor,
		@Nullable CachedActiveGraph theCachedActiveGraph,
		@Nullable GraphFilter theFilter,
		@Nullable GraphMapper theMapper,
		Options theOptions,
		MemoryContext theMemoryContext,
		@Nullable QueryMappingDictionary theMappings,
		ServiceRegistry theRegistry,
		@Nullable Queue<String> theQueryNames,
		QueryMetrics theMetrics,
		Collection<AutoCloseable> theCloseables)
	{
		assert theConnection != null;
		assert theExecutionMonitor != null;

		// The factories capture the dictionary as passed, not the fallback chosen below, so with
		// no dictionary from the builder both resolve to lean factories.
		mSolutionFactory = Suppliers.memoize(() -> createSolutionFactory(theMappings, Options.of(LAZY_SOLUTIONS, false)));
		mLazySolutionFactory = Suppliers.memoize(() -> createSolutionFactory(theMappings, theOptions));

		mConnection = theConnection;

		mExecutionMonitor = theExecutionMonitor;

		mOptions = Options.unmodifiable(theOptions);
		// Throws IllegalArgumentException when the connection cannot be viewed as an
		// IndexConnection; the reader, default mappings and plan cache all come from this view.
		mIndexConnection = theConnection.as(IndexConnection.class).orElseThrow(IllegalArgumentException::new);

		mCachedActiveGraph = theCachedActiveGraph;
		mCachedPlan = thePlan;
		mGraphFilter = theFilter;
		mGraphMapper = theMapper;
		mMemoryContext = theMemoryContext;
		mServiceRegistry = theRegistry;
		// Without a dictionary from the builder, the index's own mappings are wrapped for this
		// query.
		mMappings = theMappings == null ? new DelegatingQueryMappingDictionary(mIndexConnection.getMappings()) : theMappings;
		mQueryNames = theQueryNames;
		// Metrics handed over from a parent context are reused, so nested evaluations report into
		// one object. Otherwise fresh metrics take the memory limit and overflow strategy from the
		// options and log through the monitor.
		mQueryMetrics = theMetrics != null ? theMetrics : new QueryMetrics(theOptions.get(ConnectionContext.QUERY_MEMORY_LIMIT),
		                                                                   theOptions.get(ConnectionContext.QUERY_MM_EXCEEDS_STRATEGY),
		                                                                   mExecutionMonitor::logQueryMessage);
		mCloseableRegistry = theCloseables;
	}

	@Override
	public Plan getPlan() {
		return mCachedPlan.getOptimizedPlan();
	}

	@Override
	public PlanReuseResult getCachedPlan() {
		return mCachedPlan;
	}

	@Override
	public boolean enterQuery(final String name) {
		if (mQueryNames == null) {
			mQueryNames = Queues.newArrayDeque();
			return mQueryNames.add(name);
		}

		return !mQueryNames.contains(name) && mQueryNames.add(name);
	}

	@Override
	public Collection<String> getQueryNames() {
		// Returns a snapshot, so later enter or leave calls don't change what the caller holds.
		return mQueryNames == null ? ImmutableList.of() : ImmutableList.copyOf(mQueryNames);
	}

	@Override
	public void leaveQuery(final String name) {

		// Removes the first occurrence of the name; with assertions enabled, leaving a name that
		// was never entered fails.
		boolean aFound = mQueryNames != null && mQueryNames.remove(name);

		assert aFound : "Expected that this query runs in the context of the stored query " + name;
	}

	@Override
	public GraphFilter getGraphFilter() {
		return mGraphFilter;
	}

	@Override
	public GraphMapper getGraphMapper() {
		return mGraphMapper;
	}

	@Override
	public <T> T get(final Option<T> theOption) {
		return mOptions.get(theOption);
	}

	@Override
	public SolutionSequenceProvider getSolutionSequenceProvider() {
		// Memory-managed runs draw sequences from the memory context; otherwise sequences live on
		// the heap.
		if (isMemoryManagementEnabled()) {
			return SolutionSequenceProviders.managed(mMemoryContext);
		}
		else {
			return SolutionSequenceProviders.heap(true);
		}
	}

	@Override
	public QueryMetrics getQueryMetrics() {
		return mQueryMetrics;
	}

	@Override
	public SolutionFactory<?> getSolutionFactory(final LazyValues values) {
		// Always builds a new lazy factory over this context's mappings, seeded with the
		// option-driven factory's variables. No returns the lean factory. Any other value returns
		// the option-driven factory.
		switch (values) {
			case Always:
				return new LazySolutionFactory(getMappings(),
				                               Arrays.stream(mLazySolutionFactory.get().getVariables()).boxed().collect(Collectors.toUnmodifiableSet()));
			case No:
				return mSolutionFactory.get();
			default:
				return mLazySolutionFactory.get();
		}

	}

	@Override
	public ConnectableConnection getConnection() {
		return mConnection;
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mExecutionMonitor;
	}

	@Override
	public IndexReader getReader() {
		return mIndexConnection.getReader();
	}

	@Override
	public QueryMappingDictionary getMappings() {
		return mMappings;
	}

	@Override
	public boolean canPerformUpdate() {
		// Updates need a transactional read-write connection; any other connection type makes this
		// context read-only.
		return mConnection instanceof TransactionalConnectableRWConnection;
	}

	@Override
	public Options getOptions() {
		return mOptions;
	}

	@Override
	public CachedActiveGraph getCachedActiveGraph() {
		return mCachedActiveGraph;
	}

	@Override
	public QueryExecutors getSuggestedExecutor() {
		QueryExecutors aDefaultValue = get(DrasatorConfiguration.QUERY_EXECUTOR);
		// Only a hint on the plan's root node is consulted; a hint deeper in the tree leaves the
		// configured default in place.
		PlanNode root = mCachedPlan.getOptimizedPlan().getNode();
		if (root instanceof HintNode) {
			return Hints.getHintValue((HintNode) root, CoreHints.EXECUTORS_HINT, aDefaultValue);
		}

		return aDefaultValue;
	}

	@Override
	public boolean registerClosable(final AutoCloseable theCloseable) {
		return mCloseableRegistry.add(theCloseable);
	}

	@Override
	public void close() throws OperatorException {
		if (mClosed) {
			return;
		}
		try {
			// Marked closed before any resource is touched, so a failure part-way through is not
			// retried by a second call.
			mClosed = true;
			// Closes one group made of a step that hands the final metrics to the monitor, the
			// monitor itself, a step that releases the memory context's local blocks, and the
			// dictionary. The registered closeables are closed afterwards in a separate call.
			AutoCloser.close(() -> mExecutionMonitor.updateMetrics(mQueryMetrics),
			      mExecutionMonitor,
			      () -> {
				      if (mMemoryContext != null) {
					      mMemoryContext.releaseLocalBlocks();
				      }
			      },
			      mMappings);
			AutoCloser.close(mCloseableRegistry);
		}
		catch (Exception e) {
			// An OperatorException passes through unchanged; any other failure is wrapped in one.
			Throwables.throwIfInstanceOf(e, OperatorException.class);
			throw new OperatorException(e);
		}
	}

	@Override
	public void preexecute() {
		if (mMemoryContext != null) {
			// allocate only the local blocks the plan needs beyond those already available to this thread
			int availableLocal = (int) mMemoryContext.getThreadLocalBlocks();
			// Example: an estimate of 5 sequences with 2 blocks already local allocates 3; with 7
			// already local, Math.max clamps the request to 0.
			mMemoryContext.allocateLocalBlocks(Math.max(0, PlanUtil.estimateNumberOfSequences(mCachedPlan.getOptimizedPlan()) - availableLocal));
		}

		// The monitor is told about the start only after memory has been reserved.
		mExecutionMonitor.executionStarted(getPlan());
	}

	@Override
	public void check() {
		mExecutionMonitor.check();
	}

	@Override
	public boolean isCancelled() {
		return mExecutionMonitor.isCancelled();
	}

	@Nullable
	@Override
	public String getCancellationMessage() {
		return mExecutionMonitor.getCancellationMessage();
	}

	@Override
	public ExecutionContextImpl copyFor(PlanReuseResult theReusedPlan) {
		QueryDataset aDataset = theReusedPlan.getOptimizedPlan().getQueryDataset();
		// The active-graph cache is reused only when the reused plan has the very same dataset
		// instance (reference equality); otherwise a new cache is built for that dataset.
		CachedActiveGraph ag = mCachedActiveGraph != null && mCachedActiveGraph.getQueryDataset() == aDataset ? mCachedActiveGraph : CachedActiveGraph.of(aDataset);
		// This context's suggested executor becomes the derived context's configured default, so a
		// root hint on the reused plan still takes precedence over it.
		return toBuilder().planReuseResult(theReusedPlan)
		                  .activeGraphCache(ag)
		                  .set(DrasatorConfiguration.QUERY_EXECUTOR, getSuggestedExecutor())
		                  .build();
	}

	@Override
	public MemoryContext getMemoryContext() {
		return mMemoryContext;
	}

	@Override
	public ServiceRegistry getServiceRegistry() {
		return mServiceRegistry;
	}

	@Override
	public BuilderImpl toBuilder() {
		// Options are copied into the builder's own Options and query names into a new deque.
		// Metrics, the closeable registry, the monitor and the memory context are shared by
		// reference.
		return new BuilderImpl(mConnection, mCachedPlan, mExecutionMonitor).setAll(mOptions)
		                                                                   .activeGraphCache(mCachedActiveGraph)
		                                                                   .memoryContext(mMemoryContext)
		                                                                   .mappings(mMappings)
		                                                                   .graphFilter(mGraphFilter)
		                                                                   .graphMapper(mGraphMapper)
		                                                                   .serviceRegistry(mServiceRegistry)
		                                                                   .queryNames(mQueryNames)
		                                                                   .queryMetrics(mQueryMetrics)
		                                                                   .closeableRegistry(mCloseableRegistry);
	}

	/**
	 * Collects settings for a context. Unset fields reach the constructor as null, except the
	 * graph filter (allow all), the graph mapper (none) and the closeable registry (a new empty
	 * list).
	 */
	static final class BuilderImpl implements Builder {

		private final ConnectableConnection mConn;
		private PlanReuseResult mReusedPlan;
		private ExecutionMonitor mExecutionMonitor;

		private final Options mOptions = Options.create();

		private CachedActiveGraph mCachedActiveGraph;
		private GraphFilter mGraphFilter = GraphFilters.allowAll();
		private GraphMapper mGraphMapper = GraphMapper.none();
		private MemoryContext mMemoryContext;

		private ServiceRegistry mServiceRegistry;

		private QueryMappingDictionary mMappings;

		private Queue<String> mQueryNames;

		private QueryMetrics mMetrics;

		private Collection<AutoCloseable> mCloseableRegistry = new ArrayList<>();

		BuilderImpl(
			ConnectableConnection theConn,
			PlanReuseResult theReusedPlan,
			ExecutionMonitor theMonitor) {
			mConn = theConn;
			mReusedPlan = theReusedPlan;
			mExecutionMonitor = theMonitor;
		}

		@Override
		public BuilderImpl planReuseResult(final PlanReuseResult theReusedPlan) {
			mReusedPlan = theReusedPlan;
			return this;
		}

		@Override
		public BuilderImpl setAll(final Options theOptions) {
			mOptions.setAll(theOptions);
			return this;
		}

		@Override
		public <T> BuilderImpl set(final Option<T> theOption, final T theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public BuilderImpl monitor(final ExecutionMonitor theExecutionMonitor) {
			mExecutionMonitor = theExecutionMonitor;
			return this;
		}

		@Override
		public BuilderImpl graphFilter(final GraphFilter theFilter) {
			mGraphFilter = theFilter;
			return this;
		}

		@Override
		public BuilderImpl graphMapper(final GraphMapper theMapper) {
			mGraphMapper = theMapper;
			return this;
		}

		@Override
		public BuilderImpl plan(final Plan thePlan) {
			// Wraps a bare plan, replacing any reuse result set earlier.
			mReusedPlan = PlanReuseResult.of(thePlan);
			return this;
		}

		@Override
		public BuilderImpl activeGraphCache(final CachedActiveGraph theCache) {
			mCachedActiveGraph = theCache;
			return this;
		}

		@Override
		public BuilderImpl memoryContext(final MemoryContext theMemoryContext) {
			mMemoryContext = theMemoryContext;
			return this;
		}

		@Override
		public BuilderImpl serviceRegistry(final ServiceRegistry theServiceRegistry) {
			mServiceRegistry = theServiceRegistry;
			return this;
		}

		@Override
		public BuilderImpl mappings(final QueryMappingDictionary theMappings) {
			mMappings = theMappings;
			return this;
		}

		@Override
		public BuilderImpl queryNames(final Iterable<String> theNames) {
			// Copies the names so the built context's list is independent of the source; null
			// keeps the lazy creation in enterQuery.
			mQueryNames = theNames == null ? null : Queues.newArrayDeque(theNames);
			return this;
		}

		@Override
		public BuilderImpl queryMetrics(final QueryMetrics theMetrics) {
			mMetrics = theMetrics;
			return this;
		}

		public BuilderImpl closeableRegistry(final Collection<AutoCloseable> theCloseables) {
			mCloseableRegistry = theCloseables;
			return this;
		}

		@Override
		public ExecutionContextImpl build() {
			return new ExecutionContextImpl(mConn,
			                                mReusedPlan,
			                                mExecutionMonitor,
			                                mCachedActiveGraph,
			                                mGraphFilter,
			                                mGraphMapper,
			                                mOptions,
			                                mMemoryContext,
			                                mMappings,
			                                mServiceRegistry,
			                                mQueryNames,
			                                mMetrics,
			                                mCloseableRegistry);
		}
	}

	private SolutionFactory<?> createSolutionFactory(final MappingDictionary theDictionary, final Options theOptions) {
		// without a dictionary only a lean factory can be returned
		if (theDictionary == null) {
			return new LeanSolutionFactory(Collections.emptySet());
		}

		// Lazy only when LAZY_SOLUTIONS is on; either choice starts with an empty variable set.
		SolutionFactory<?> factory = theOptions.is(LAZY_SOLUTIONS)
		                             ? new LazySolutionFactory(theDictionary, Collections.emptySet())
		                             : new LeanSolutionFactory(Collections.emptySet());

		LOGGER.debug("Solution factory implementation: {}", factory.getClass().getSimpleName());
		return factory;
	}

	@Override
	public CardinalityFeedbackNotifier getCardinalityNotifier() {
		// Built once on first request and kept for the rest of the context's life.
		if (mCardinalityNotifier == null) {
			mCardinalityNotifier = createCardinalityFeedbackNotifier();
		}
		return mCardinalityNotifier;
	}

	private CardinalityFeedbackNotifier createCardinalityFeedbackNotifier() {
		CardinalityFeedbackNotifier aNotifier = new CardinalityFeedbackNotifier();

		int aCardinalityCapacity = mOptions.get(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY);
		// A capacity of zero or less yields a notifier with no listener, so feedback is dropped.
		if (aCardinalityCapacity > 0) {
			assert mCachedPlan.getOptimizedPlan() != null;
			// The cache, key, dataset and estimation cache are resolved once here and captured by
			// the listener.
			final PlanCache aPlanCache = getReader().getPlanCache();
			final PlanCacheKey aPlanCacheKey = mCachedPlan.getPlanCacheKey();
			final QueryDataset aDataset = mCachedPlan.getOptimizedPlan().getQueryDataset();
			final UpdateableEstimationCache<EstimationKeys.KeyWithDataset> aCardinalityCache = getReader().getStatistics().getEstimationCache();
			// Each reported count evicts this plan from the plan cache, when it has a key, and
			// stores the count as a verified cardinality for the pattern within this query's
			// dataset. Example: a pattern reported with 1200 results stores
			// Cardinality.verified(1200) under the pattern paired with the dataset.
			aNotifier.register((thePattern, theCardinality) -> {
				if (aPlanCacheKey != null) {
					aPlanCache.remove(aPlanCacheKey);
				}
				aCardinalityCache.update(EstimationKeys.withDataset(thePattern, aDataset), Cardinality.verified(theCardinality));
			});
		}

		return aNotifier;
	}
}
