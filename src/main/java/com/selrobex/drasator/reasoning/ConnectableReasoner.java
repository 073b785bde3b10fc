/*
 * Keeps one reasoner per configured schema for a database and hands out reasoning connections
 * bound to an index connection. The constructor builds a size-bounded Caffeine cache. Its loader
 * is createReasoner, and its removal listener closes whatever reasoner leaves the cache. The
 * constructor then runs initializeSchemas, which drops cached reasoners for schemas that are gone
 * or whose graphs changed. When schema versioning is on, it also subscribes named-graph listeners
 * that mark the matching reasoner dirty. optionUpdated reruns that setup for the versioning and
 * schema options. initialize must be called before optimize or openConnection, and neither runs
 * after close.
 */
package com.selrobex.drasator.reasoning;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.Optimizable;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.NGChangeListener;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.selrobex.drasator.reasoning.stride.StrideReasoner;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Multimap;

public final class ConnectableReasoner implements Connectable, Optimizable {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectableReasoner.class);

	/**
	 * Reasoning connection implementation which does not perform any reasoning at all.
	 */
	private static final ReasonerConnection NO_OP_REASONER_CONNECTION = new NoOpReasonerConnection();

	/**
	 * Used by createReasoner only when neither the reserved voicebox case nor the stride option
	 * applies.
	 */
	private final ReasonerFactory mReasonerFactory;

	private final ConnectableMetadata mOptions;

	/**
	 * Keyed by schema name and filled on demand by createReasoner. Any entry that leaves the cache
	 * is closed by the removal listener, whether through size eviction, invalidate or retainAll on
	 * the key set.
	 */
	private final LoadingCache<String, Reasoner> mReasoners;

	private final Index mIndex;

	/**
	 * Holds one listener per schema, and only while versioning is enabled, so each listener can be
	 * unsubscribed on the next re-initialization or on close.
	 */
	private final Map<String, NGChangeListener> changeListeners = new HashMap<>();

	/**
	 * Starts false, so a first initialization with versioning on calls invalidateAll on a cache
	 * that is still empty.
	 */
	private boolean mVersioningEnabled;

	private boolean mClosed = false;

	/**
	 * Set by initialize; optimize and openConnection refuse to run until it is true.
	 */
	private boolean mInitialized = false;

	private final KernelProcessManager mProcessManager;

	/**
	 * Reserved cache key; createReasoner maps it to VoiceboxVersioningReasoner while voicebox is
	 * enabled.
	 */
	static final String VOICEBOX_SCHEMA = "_voicebox_schema_";

	public ConnectableReasoner(final ReasonerFactory theReasonerFactory,
	                           final KernelProcessManager theProcessManager,
	                           final Index theIndex,
	                           final ConnectableMetadata theOptions) {
		mReasonerFactory = theReasonerFactory;
		mOptions = theOptions;
		mProcessManager = theProcessManager;
		mIndex = theIndex;

		// The maximum number of cached reasoners comes from SCHEMAS_MEMORY_COUNT. Once it is
		// exceeded, Caffeine evicts entries, and the listener below closes them.
		mReasoners = Caffeine.newBuilder()
		                     .maximumSize(theOptions.get().get(ReasoningOptions.SCHEMAS_MEMORY_COUNT))
		                     .recordStats()
		                     .removalListener((schema, reasoner, cause) -> {
			                     // Caffeine may report a removal with a null value, so only a
			                     // present reasoner is closed.
			                     if (reasoner != null) {
				                     ((Reasoner)reasoner).close();
			                     }
		                     })
		                     .build(this::createReasoner);

		// Kick off initialization
		initializeSchemas(true);
	}

	/**
	 * Initializes (or re-initializes) the connectable reasoner for schemas. This may be called multiple times during the
	 * lifetime of the object. Schemas should be a map of named graphs.
	 */
	private void initializeSchemas(final boolean theInitialization) {
		// Locking the listener map keeps two re-initializations from interleaving their
		// unsubscribe and subscribe steps.
		synchronized (changeListeners) {
			// Clear the schema versioning listeners before any other setup
			changeListeners.values().forEach(l -> mIndex.getNGChangeListeners().unsubscribe(l));
			changeListeners.clear();

			final String name = mOptions.get(DatabaseOptions.NAME);

			final boolean versioningEnabled = mOptions.get(ReasoningOptions.ENABLE_SCHEMA_VERSIONING);
			if (versioningEnabled != mVersioningEnabled) {
				// Cached reasoners were built with the previous versioning setting, so drop them all
				mReasoners.invalidateAll();
			}
			// Stored only after the comparison above, so the comparison sees the setting the
			// cached reasoners were built with.
			mVersioningEnabled = versioningEnabled;

			// Remove cached reasoners and register change listeners on the schema graphs (if enabled)
			final Multimap<String, IRI> schemaGraphs = ReasonerUtils.getSchemaGraphs(mOptions);

			// Adding the voicebox graph under the reserved key keeps that entry from being dropped
			// by retainAll below and, with versioning on, subscribes it like any schema.
			if (mOptions.is(DatabaseOptions.VOICEBOX_ENABLED)) {
				schemaGraphs.put(VOICEBOX_SCHEMA, StoredQueryIO.Vocabulary.VOICEBOX_QUESTIONS);
			}

			// Removing keys through the cache's map view evicts schemas that are no longer
			// configured. For example, cached {a, b} with configured {b, c} removes and closes a,
			// keeps b, and leaves c to be loaded on first use.
			mReasoners.asMap().keySet().retainAll(schemaGraphs.keySet());
			for (Map.Entry<String, Collection<IRI>> entry : schemaGraphs.asMap().entrySet()) {
				final String schema = entry.getKey();
				final Collection<IRI> graphs = entry.getValue();

				// If the schema has changed, we need to throw away the cached reasoner
				final Reasoner reasoner = mReasoners.getIfPresent(schema);
				// A reasoner cached for schema s with graphs [g1] is invalidated when s is now
				// configured with [g1, g2]. The next get builds a fresh one.
				if (reasoner != null && !reasoner.getSchemaGraphs().equals(graphs)) {
					mReasoners.invalidate(schema);
				}

				if (mVersioningEnabled) {
					// Each graph IRI is turned into its numeric ID through the index mappings' add
					// method, and the IDs are sorted before subscribing.
					final long[] graphIDs = graphs.stream()
					                              .mapToLong(mIndex.getMappings()::add)
					                              .sorted()
					                              .toArray();
					// The listener only marks the cached reasoner dirty through schemaUpdated; the
					// reasoner stays in the cache.
					final NGChangeListener listener = NGChangeListener.basic(() -> schemaUpdated(schema));
					changeListeners.put(schema, listener);
					mIndex.getNGChangeListeners().subscribe(listener, graphIDs);
				}
				else {
					// To maintain backwards compatibility, allow wildcards if versioning is disabled but log a warning
					final List<IRI> wildcardGraphs = graphs.stream()
					                                       .filter(Contexts::isWildcard)
					                                       .collect(Collectors.toList());
					if (!wildcardGraphs.isEmpty()) {
						LOGGER.warn("Using wildcards for reasoning schemas is deprecated and this capability will be removed in the next major Drasator version. Update the configuration for database {} schema {} not to use {}.", name, schema, wildcardGraphs);
					}
				}
			}
		}
	}

	/**
	 * getIfPresent is used so that a graph change never builds a reasoner just to mark it dirty.
	 */
	private void schemaUpdated(final String schema) {
		final Reasoner reasoner = mReasoners.getIfPresent(schema);
		if (reasoner != null) {
			reasoner.markDirty();
		}
	}

	@Override
	public <T> void optionUpdated(final MetaProperty<T> prop, final T oldValue, final T newValue) {
		// Any option other than these three is ignored here.
		if (prop.equals(ReasoningOptions.ENABLE_SCHEMA_VERSIONING) || prop.equals(ReasoningOptions.SCHEMA_GRAPHS) || prop.equals(ReasoningOptions.SCHEMAS)) {
			// Reset the schemas when the options change
			initializeSchemas(false);
		}
	}

	public boolean isVersioningEnabled() {
		return mVersioningEnabled;
	}

	@Override
	public void close() throws DrasatorException {
		// Calling close again has no effect. Listeners are unsubscribed and every cached reasoner
		// is closed, but the cache entries themselves are not invalidated.
		if (!mClosed) {
			mClosed = true;
			changeListeners.values().forEach(mIndex.getNGChangeListeners()::unsubscribe);
			AutoCloser.close(mReasoners.asMap().values());
		}
	}

	@Override
	public void initialize(final Liveness theAlive) throws DrasatorException {
		// Only checks liveness and sets the flag; no reasoner is built here.
		Preconditions.checkState(!mClosed, "Cannot initialize a closed reasoner");

		theAlive.check();

		mInitialized = true;
	}

	@Override
	public void optimize(final Metadata options, final Liveness theAlive) {
		Preconditions.checkState(mInitialized, "Reasoner must be initialized to optimize");
		Preconditions.checkState(!mClosed, "Reasoner must be open to optimize");

		// Optimization only marks every cached reasoner dirty, and only when the OPTIMIZE option
		// is set.
		if (options.is(ReasoningOptions.OPTIMIZE)) {
			markDirty();
		}
	}

	/**
	 * Reaches only reasoners currently in the cache; schemas not yet loaded are built fresh later
	 * anyway.
	 */
	public void markDirty() {
		mReasoners.asMap().values().forEach(Reasoner::markDirty);
	}

	/**
	 * The checks run in a fixed order: reserved voicebox schema, then stride, then the factory.
	 * With voicebox disabled, the reserved name goes to the stride reasoner or the factory like
	 * any other name.
	 */
	private Reasoner createReasoner(final String theSchema) {
		if (VOICEBOX_SCHEMA.equals(theSchema) && mOptions.is(DatabaseOptions.VOICEBOX_ENABLED)) {
			return new VoiceboxVersioningReasoner();
		}
		if (mOptions.is(ReasoningOptions.STRIDE)) {
			return new StrideReasoner(mProcessManager, mOptions, theSchema);
		}
		return mReasonerFactory.create(mOptions, theSchema);
	}

	/**
	 * A null schema means no reasoning for the connection, so the shared no-op connection is
	 * returned. A ReasoningException from openConnection is wrapped, while the voicebox
	 * placeholder's UnsupportedOperationException passes through unchanged.
	 */
	ReasonerConnection getReasonerConnection(final String schemaName, final IndexConnection theConn) {
		if (schemaName == null) {
			return NO_OP_REASONER_CONNECTION;
		}

		try {
			// get builds the reasoner if it is not cached. The checked ReasoningException is
			// rethrown as DrasatorException.
			return mReasoners.get(schemaName).openConnection(theConn);
		}
		catch (ReasoningException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Builds and caches the reasoner if it is not present.
	 */
	public Reasoner getReasoner(final String theSchema) {
		return mReasoners.get(theSchema);
	}

	/**
	 * Reads the configured schema names from the options, not the cache keys.
	 */
	public Set<String> getSchemas() {
		return ReasonerUtils.getSchemas(mOptions);
	}

	@Override
	public ConnectableReasonerConnection openConnection(final ConnectionContext theConnectionContext) throws DrasatorException {
		// Both checks fail with IllegalStateException, so initialize must precede this call.
		Preconditions.checkState(mInitialized, "Reasoner must be initialized to open a connection");
		Preconditions.checkState(!mClosed, "Reasoner must be open to obtain a connection");

		// The context must already carry an index connection; the reasoner connection is built
		// from it later.
		IndexConnection aConn = theConnectionContext.require(ConnectableIndexConnection.class)
		                                            .as(IndexConnection.class)
		                                            .get();

		// The factory defers building the per-schema reasoner connection until the returned
		// connection first needs it.
		Function<String, ReasonerConnection> aReasonerConnFactory = (theSchema) ->
			getReasonerConnection(theSchema, aConn);

		// May be null, in which case the connection ends up using the no-op reasoner connection.
		String aSchema = theConnectionContext.get(ConnectionContext.REASONING_SCHEMA);
		String aName = theConnectionContext.require("name", String.class);

		return new ConnectableReasonerConnectionImpl(aName, aSchema, aReasonerConnFactory, this, aConn, Options.empty());
	}

	/**
	 * Stands in when no schema is selected. It reports every graph set as consistent, offers no
	 * rewritings and an empty schema, and ignores all transaction steps.
	 */
	private static final class NoOpReasonerConnection implements ReasonerConnection {

		@Override
		public boolean isConsistent(Collection<IRI> theActiveGraphs) {
			return true;
		}

		@Override
		public void performReasoning() throws ReasoningException {
			// NO-OP
		}

		@Override
		public void applyRewriters(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
			// NO-OP
		}

		@Override
		public Set<QueryRewriting> getQueryRewritings() {
			return ImmutableSet.of();
		}

		@Override
		public void close() {
			// NO-OP
		}

		@Override
		public ReasonerExplainer getExplainer() {
			// Returns null, so callers of a no-op connection get no explainer.
			return null;
		}

		@Override
		public Iterable<Statement> getSchema() {
			return ImmutableList.of();
		}

		@Override
		public EqualityIndexConnection openEqualityIndexConnection() {
			// There is no equality index without reasoning, so this always throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public void setExternalEmptyTermChecker(final EmptyTermChecker externalEmptyPredicateChecker) {

		}

		@Override
		public void prepare() throws ReasoningException {
			// NO-OP
		}

		@Override
		public void begin() throws ReasoningException {
			// NO-OP
		}

		@Override
		public void commit() throws ReasoningException {
			// NO-OP
		}

		@Override
		public void rollback() throws ReasoningException {
			// NO-OP
		}
	}

	/**
	 * Fixed metadata for the reserved reasoner: versioning on and a single schema mapped to the
	 * voicebox questions graph.
	 */
	private static final Metadata VOICEBOX_SCHEMA_METADATA = Metadata.create()
	                                                                 .set(ReasoningOptions.ENABLE_SCHEMA_VERSIONING, true)
	                                                                 .set(ReasoningOptions.SCHEMAS, Set.of(new SchemaGraph(VOICEBOX_SCHEMA, StoredQueryIO.Vocabulary.VOICEBOX_QUESTIONS)));

	/**
	 * Occupies the reserved schema slot in the cache and can be marked dirty like any reasoner.
	 * Every reasoning call throws, so asking for a connection on that schema fails.
	 */
	private static class VoiceboxVersioningReasoner extends AbstractReasoner {

		private final String ERROR_MSG = "Schema name " + VOICEBOX_SCHEMA + " is reserved and cannot be used for reasoning";

		public VoiceboxVersioningReasoner() {
			super(() -> VOICEBOX_SCHEMA_METADATA, VOICEBOX_SCHEMA);
		}

		@Override
		public boolean isConsistent() {
			throw new UnsupportedOperationException(ERROR_MSG);
		}

		@Override
		public ReasonerConnection openConnection(final IndexConnection theConn) throws ReasoningException {
			throw new UnsupportedOperationException(ERROR_MSG);
		}

		@Override
		public KnowledgeBase getSchema() {
			throw new UnsupportedOperationException(ERROR_MSG);
		}

		/**
		 * Holds no resources, so there is nothing to release on eviction.
		 */
		@Override
		public void close() {
		}
	}
}
