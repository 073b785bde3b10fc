/*
 * Keeps three in-memory maps: targets by name, cached graphs by cache IRI, and a status string for
 * each graph. It fills them lazily from one context of the system index, and after each change
 * rewrites that whole context. Public calls follow one order: a permission check, then load, then
 * validation, the change itself, save, and last the kernel event, so an event never fires for a
 * change that was not stored. Loading a cache either copies a named graph's statements through
 * this server into the target database, or runs a COPY update that carries external-compute hints.
 * Remote targets are always ServerTarget instances, so code casts to ServerTarget after ruling out
 * the local name.
 */
package com.selrobex.drasator.cache;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEventBus;
import com.selrobex.drasator.KernelEventNotifier;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.AdminConnectionConfiguration;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConnectionWrapper;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.externalcompute.core.ExternalComputeUtil;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexWriter;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityConstants;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeHints;
import com.selrobex.drasator.virtual.externalcompute.VirtualGraphExternalComputeHints.ExternalComputeCacheTargetDetails.TargetCacheDetails;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.GraphQueryResult;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * The kernel's cache manager: cache targets (other servers, or this one as {@link CacheTarget#LOCAL_CACHE_TARGET_NAME})
 * and cached graphs, whose copies live in a database on their target (the graph {@link CachedDataset#getName() named
 * like the cache}). Both are kept in the system index, so they outlive a restart. Each call is checked against the
 * permissions of the user of the thread (resource types {@code cache} and {@code cache-target}) and fires its kernel
 * event.
 */
@Singleton
public final class CacheManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CacheManager.class);

	/**
	 * Both resource types are lambdas that return the type string used in permission checks of
	 * caches and cache targets.
	 */
	public static final SecurityResourceType CACHE = () -> SecurityConstants.CACHE_TYPE;

	public static final SecurityResourceType CACHE_TARGET = () -> SecurityConstants.CACHE_TARGET_TYPE;

	/**
	 * The context of the system index holding the records: (STORE, TARGET_RECORD|GRAPH_RECORD, JSON)
	 */
	private static final IRI STORE = Values.iri("tag:drasator:api:cache:store");

	/**
	 * The predicate tells the two kinds of record apart within STORE; load treats any predicate
	 * other than TARGET_RECORD as a graph record.
	 */
	private static final IRI TARGET_RECORD = Values.iri("tag:drasator:api:cache:target");

	private static final IRI GRAPH_RECORD = Values.iri("tag:drasator:api:cache:graph");

	/**
	 * Status strings. FAILED is a prefix: a failure is stored as FAILED + the exception message,
	 * e.g. "failed: " followed by that message.
	 */
	static final String REGISTERED = "registered";

	static final String LOADED = "loaded";

	static final String FAILED = "failed: ";

	private final Provider<Kernel> mKernel;

	private final Provider<Index> mSystemIndex;

	private final KernelEventNotifier mEvents;

	/**
	 * Remote targets only, by name. addTarget refuses the local name, and target() builds the
	 * local target on demand.
	 */
	private final Map<String, CacheTarget> mTargets = new ConcurrentHashMap<>();

	private final Map<IRI, CachedGraph> mGraphs = new ConcurrentHashMap<>();

	/**
	 * Kept in step with mGraphs: every put or remove of a cache in one map is matched in the
	 * other.
	 */
	private final Map<IRI, String> mStatus = new ConcurrentHashMap<>();

	/**
	 * Volatile, so the unsynchronized first check in load() sees the true value written inside the
	 * synchronized block.
	 */
	private volatile boolean mLoaded = false;

	@Inject
	CacheManager(final Provider<Kernel> theKernel, @Named("system.index") final Provider<Index> theSystemIndex, final KernelEventBus theEvents) {
		mKernel = theKernel;
		mSystemIndex = theSystemIndex;
		// The cast requires the injected bus to also be a KernelEventNotifier.
		mEvents = (KernelEventNotifier) theEvents;
	}

	public synchronized void addTarget(final CacheTarget theTarget, final boolean theUseExistingDb) {
		ShiroUtils.require(ActionType.CREATE, CACHE_TARGET, "*");
		Preconditions.checkArgument(!theTarget.getName().isEmpty(), "Cache target name is missing");
		Preconditions.checkArgument(!isLocal(theTarget.getName()), "%s is this server's own cache target", CacheTarget.LOCAL_CACHE_TARGET_NAME);
		load();
		// A duplicate name is rejected before any network call to the target.
		if (mTargets.containsKey(theTarget.getName())) {
			throw new ResourceExistsException("Cache target already exists: " + theTarget.getName());
		}

		final ServerTarget aTarget = new ServerTarget(theTarget);
		final boolean aExists;
		// Looks for CACHE_DB on the target and creates it if missing. aExists keeps whether it was
		// there before this call.
		try (AdminConnection aAdmin = aTarget.admin()) {
			aExists = aAdmin.list().contains(CacheTarget.CACHE_DB);
			if (!aExists) {
				aAdmin.newDatabase(CacheTarget.CACHE_DB).create();
			}
		}
		catch (DrasatorException e) {
			// the target's refusal is not the user's: it is reported as a bad target
			throw new IllegalArgumentException("The cache target " + theTarget.getName() + " cannot be used: " + e.getMessage(), e);
		}
		// An existing database is reused only on request: with aExists true and theUseExistingDb
		// false the call fails, and the target is not recorded.
		if (aExists && !theUseExistingDb) {
			throw new ResourceExistsException("The database " + CacheTarget.CACHE_DB + " already exists on the cache target " + theTarget.getName() + ": add it to use the existing database");
		}
		// Wrapping in ServerTarget gives the stored target the url, connect and admin methods that
		// later casts rely on.
		mTargets.put(aTarget.getName(), aTarget);
		save();
		mEvents.notifyListeners(KernelEventType.AddCacheTarget, null, aTarget.getName());
	}

	/**
	 * Forgets the target and drops its cached graphs with their copies.
	 */
	public synchronized void removeTarget(final String theName) {
		forgetTarget(theName, true);
	}

	/**
	 * Forgets the target and its cached graphs, leaving their copies on the target.
	 */
	public synchronized void orphanTarget(final String theName) {
		forgetTarget(theName, false);
	}

	/**
	 * Shared by removeTarget and orphanTarget; only the handling of the copies on the target
	 * differs.
	 */
	private void forgetTarget(final String theName, final boolean theDropCopies) {
		ShiroUtils.require(ActionType.DELETE, CACHE_TARGET, theName);
		load();
		if (!mTargets.containsKey(theName)) {
			throw new ResourceNotFoundException("Unknown cache target: " + theName);
		}
		// Collected into a list first, so removing from mGraphs below does not change what is
		// being iterated.
		final List<CachedGraph> aGraphs = mGraphs.values().stream().filter(aGraph -> aGraph.getTarget().getName().equals(theName)).collect(Collectors.toList());
		if (theDropCopies) {
			// Copies are dropped before any record is forgotten, so if a drop throws, the target
			// and its graphs stay recorded.
			aGraphs.forEach(this::dropCopy);
		}
		for (CachedGraph aGraph : aGraphs) {
			mGraphs.remove(aGraph.getName());
			mStatus.remove(aGraph.getName());
		}
		mTargets.remove(theName);
		save();
		mEvents.notifyListeners(KernelEventType.RemoveCacheTarget, null, theName);
	}

	/**
	 * @return the targets the user may read
	 */
	public Collection<CacheTarget> getTargets() {
		load();
		mEvents.notifyListeners(KernelEventType.GetCacheTargets, null);
		// permitted turns a denied read into leaving the target out, not into an error.
		return mTargets.values().stream().filter(aTarget -> permitted(ActionType.READ, CACHE_TARGET, aTarget.getName())).collect(Collectors.toList());
	}

	/**
	 * Caches a graph of this server (a named graph, or a virtual graph <code>virtual://name</code>) into the database
	 * on the target (<code>theDatabase</code>, else {@link CacheTarget#CACHE_DB}), unless only registered. With a
	 * compute source, the virtual graph is materialized into the target by the external compute.
	 *
	 * @return the name of the cache
	 */
	public synchronized String cacheGraph(final IRI theName, final String theDatabase, final String theRefreshScript, final String theTargetName,
	                                      final IRI theGraph, final boolean theRegisterOnly, final String theComputeSource, final String thePartitionColumn) {
		ShiroUtils.require(ActionType.CREATE, CACHE, "*");
		// A cache name must not be a virtual graph IRI, while an external compute source requires
		// the source graph to be virtual: a compute source with a named graph fails here.
		Preconditions.checkArgument(!Values.isVirtual(theName), "A cache is not named as a virtual graph: %s", theName);
		Preconditions.checkArgument(theComputeSource == null || Values.isVirtual(theGraph), "Only a virtual graph is cached through an external compute: %s", theGraph);
		load();
		if (mGraphs.containsKey(theName)) {
			throw new ResourceExistsException("Cached graph already exists: " + theName);
		}
		// Resolving the target also checks READ on it, unless it is the local target.
		final CacheTarget aTarget = target(theTargetName);

		// A null or empty database name falls back to CACHE_DB.
		final CachedGraph aGraph = new CachedGraph(theName, theDatabase == null || theDatabase.isEmpty() ? CacheTarget.CACHE_DB : theDatabase, theRefreshScript,
		                                           aTarget, theGraph, theComputeSource, thePartitionColumn) {};
		// Registered before loading so load(aGraph) finds the entry and can set its status.
		mGraphs.put(theName, aGraph);
		mStatus.put(theName, REGISTERED);
		try {
			if (!theRegisterOnly) {
				load(aGraph);
			}
		}
		catch (RuntimeException e) {
			// a cache that could not be loaded is not kept
			mGraphs.remove(theName);
			mStatus.remove(theName);
			throw e;
		}
		save();
		mEvents.notifyListeners(KernelEventType.AddCachedGraph, null, theName.toString());
		return theName.toString();
	}

	/**
	 * Loads the cache again from its source, or runs its refresh script on its copy when it has one.
	 *
	 * @return the name of the cache
	 */
	public synchronized String refreshCache(final IRI theName) {
		ShiroUtils.require(ActionType.WRITE, CACHE, theName.toString());
		final CachedGraph aGraph = graph(theName);
		try {
			// A cache with a refresh script is updated in place on its copy; without one, its
			// source is copied again in full.
			if (aGraph.getRefreshScript() != null) {
				try (Connection aConn = connect(aGraph.getTarget(), aGraph.getDatabase())) {
					aConn.update(aGraph.getRefreshScript()).execute();
				}
				mStatus.put(theName, LOADED);
			}
			else {
				load(aGraph);
			}
		}
		catch (RuntimeException e) {
			// A failure is recorded in the status before rethrowing; load(aGraph) sets the same
			// value for its own failures.
			mStatus.put(theName, FAILED + e.getMessage());
			throw e;
		}
		finally {
			// Saving in finally stores the new status whether the refresh worked or failed.
			save();
		}
		mEvents.notifyListeners(KernelEventType.RefreshCachedGraph, null, theName.toString());
		return theName.toString();
	}

	/**
	 * @return the status of the caches named, or of all the caches the user may read if none is named
	 */
	public List<CachedDatasetStatus> cacheStatus(final Collection<IRI> theNames) {
		load();
		// An empty collection means every cache the user may read. Named caches are each checked
		// with require, so a name the user may not read throws instead of being skipped.
		final Collection<IRI> aNames = theNames.isEmpty()
		                               ? mGraphs.keySet().stream().filter(aName -> permitted(ActionType.READ, CACHE, aName.toString())).collect(Collectors.toList())
		                               : theNames;
		final List<CachedDatasetStatus> aStatus = new ArrayList<>();
		for (IRI aName : aNames) {
			ShiroUtils.require(ActionType.READ, CACHE, aName.toString());
			// A name with no cache makes graph() throw ResourceNotFoundException.
			aStatus.add(new CachedDatasetStatus(aName, graph(aName).getTarget().getName(), mStatus.get(aName)));
		}
		mEvents.notifyListeners(KernelEventType.GetCachedGraphs, null);
		return aStatus;
	}

	/**
	 * Drops the cache and its copy.
	 */
	public synchronized void dropCache(final IRI theName) {
		ShiroUtils.require(ActionType.DELETE, CACHE, theName.toString());
		// The copy is dropped before the cache is forgotten, so a failed drop leaves the cache
		// recorded.
		dropCopy(graph(theName));
		mGraphs.remove(theName);
		mStatus.remove(theName);
		save();
		mEvents.notifyListeners(KernelEventType.RemoveCachedGraph, null, theName.toString());
	}

	/**
	 * @return the cached graphs the user may read
	 */
	public Collection<CachedGraph> getCachedGraphs() {
		load();
		mEvents.notifyListeners(KernelEventType.GetCachedGraphs, null);
		return mGraphs.values().stream().filter(aGraph -> permitted(ActionType.READ, CACHE, aGraph.getName().toString())).collect(Collectors.toList());
	}

	/**
	 * The cached graph a query's hint names, which the user must be allowed to read.
	 */
	CachedGraph queried(final String theName) {
		// The lookup comes before the permission check, so an unknown name fails as not found even
		// for a user without read rights.
		final CachedGraph aGraph = graph(Values.iri(theName));
		ShiroUtils.require(ActionType.READ, CACHE, theName);
		return aGraph;
	}

	/**
	 * The service answering queries of the copy of the cached graph, with the IRI it is called by
	 */
	Map.Entry<IRI, Service> service(final CachedGraph theGraph) {
		if (isLocal(theGraph.getTarget().getName())) {
			final IRI aIri = Values.iri("db://" + theGraph.getDatabase());
			return Map.entry(aIri, mKernel.get().getServiceRegistry().canEvaluate(aIri, anIri -> true).get());
		}
		final ServerTarget aTarget = (ServerTarget) theGraph.getTarget();
		final IRI aIri = Values.iri(aTarget.url() + "/" + theGraph.getDatabase() + "/query");
		// The check compares object identity, so the service stays valid only while this exact
		// CachedGraph is registered. A dropped or re-created cache with the same name fails it.
		return Map.entry(aIri, new CacheTargetService(aIri, aTarget, () -> mGraphs.get(theGraph.getName()) == theGraph));
	}

	private CachedGraph graph(final IRI theName) {
		load();
		final CachedGraph aGraph = mGraphs.get(theName);
		if (aGraph == null) {
			throw new ResourceNotFoundException("Unknown cached graph: " + theName);
		}
		return aGraph;
	}

	private CacheTarget target(final String theName) {
		// The local target is built anew on each call, with its name as hostname, port 0 and empty
		// credentials, and needs no read permission. Remote targets do.
		if (isLocal(theName)) {
			return new CacheTarget(CacheTarget.LOCAL_CACHE_TARGET_NAME, CacheTarget.LOCAL_CACHE_TARGET_NAME, 0, "", "") {};
		}
		final CacheTarget aTarget = mTargets.get(theName);
		if (aTarget == null) {
			throw new ResourceNotFoundException("Unknown cache target: " + theName);
		}
		ShiroUtils.require(ActionType.READ, CACHE_TARGET, theName);
		return aTarget;
	}

	private static boolean isLocal(final String theTarget) {
		return CacheTarget.LOCAL_CACHE_TARGET_NAME.equals(theTarget);
	}

	/**
	 * Turns require's authorization exception into false for filtering; any other exception still
	 * propagates.
	 */
	private static boolean permitted(final ActionType theAction, final SecurityResourceType theType, final String theName) {
		try {
			ShiroUtils.require(theAction, theType, theName);
			return true;
		}
		catch (DrasatorAuthorizationException e) {
			return false;
		}
	}

	/**
	 * Copies the source of the cached graph into its database on the target, replacing its copy.
	 */
	private void load(final CachedGraph theGraph) {
		try {
			if (theGraph.getExternalComputeSourceName() != null) {
				materialize(theGraph);
			}
			else {
				// All source statements are read into memory before the target is touched, so a
				// failure in the source leaves the old copy in place.
				final List<Statement> aStatements = new ArrayList<>();
				local(source(theGraph.getGraphName()), aConn -> {
					try (GraphQueryResult aResult = aConn.graph("construct { ?s ?p ?o } where { graph <" + theGraph.getGraphName() + "> { ?s ?p ?o } }").execute()) {
						while (aResult.hasNext()) {
							aStatements.add(aResult.next());
						}
					}
					return null;
				});
				ensureDatabase(theGraph);
				// The old copy's context is removed and the new statements added in one
				// transaction begun and committed here, so both commit together.
				try (Connection aConn = connect(theGraph.getTarget(), theGraph.getDatabase())) {
					aConn.begin();
					aConn.remove().context(theGraph.getName());
					aConn.add().graph(aStatements, theGraph.getName());
					aConn.commit();
				}
			}
			// LOADED is set only after the copy or COPY update returned; any failure stores FAILED
			// + message and rethrows.
			mStatus.put(theGraph.getName(), LOADED);
		}
		catch (RuntimeException e) {
			mStatus.put(theGraph.getName(), FAILED + e.getMessage());
			throw e;
		}
	}

	/**
	 * Materializes the virtual graph into the cache's database on its target by a job on the external compute: the
	 * target's details go to the job with the hint of the external compute path for cache targets.
	 */
	private void materialize(final CachedGraph theGraph) {
		final StringBuilder aUpdate = new StringBuilder();
		// The hint depends on the source: an external compute datasource goes by name, anything
		// else by properties.
		aUpdate.append("#pragma ")
		       .append(ExternalComputeUtil.isExternalComputeDatasource(theGraph.getExternalComputeSourceName())
		               ? VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_NAME.name()
		               : VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PROPS.name())
		       .append(' ').append(theGraph.getExternalComputeSourceName()).append('\n');
		// The partition-column hint is added only when a column was given.
		if (theGraph.getExternalComputeJDBCSourcePartitionColumn() != null) {
			aUpdate.append("#pragma ").append(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PARTITION_COLUMN.name())
			       .append(' ').append(theGraph.getExternalComputeJDBCSourcePartitionColumn()).append('\n');
		}
		// The target database must exist before the job writes into it.
		ensureDatabase(theGraph);
		final String aDb;
		if (isLocal(theGraph.getTarget().getName())) {
			// the job writes into the database the update runs on
			aDb = theGraph.getDatabase();
		}
		else {
			final TargetCacheDetails aDetails = new TargetCacheDetails();
			aDetails.setHost(theGraph.getTarget().getHostname());
			aDetails.setPort(theGraph.getTarget().getPort());
			aDetails.setUserName(theGraph.getTarget().getUsername());
			aDetails.setPassword(theGraph.getTarget().getPassword());
			aDetails.setTargetDatabase(theGraph.getDatabase());
			aDetails.setCacheTargetName(theGraph.getTarget().getName());
			try {
				aUpdate.append("#pragma ").append(VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_CACHE_TARGET_DETAILS.name())
				       .append(' ').append(new ObjectMapper().writeValueAsString(aDetails)).append('\n');
			}
			catch (Exception e) {
				// JSON serialization errors are wrapped so this path throws only
				// DrasatorException.
				throw new DrasatorException(e);
			}
			aDb = source(theGraph.getGraphName());
		}
		aUpdate.append("COPY <").append(theGraph.getGraphName()).append("> TO <").append(theGraph.getName()).append('>');
		local(aDb, aConn -> aConn.update(aUpdate.toString()).execute());
	}

	/**
	 * The database of this server holding the source: for a virtual graph the first database (in name order) it
	 * answers in, for a named graph the only one holding it.
	 */
	private String source(final IRI theGraph) {
		// Database names are sorted so the choice is repeatable: with databases b and a, a is
		// asked first. A virtual graph stops at the first database that answers. A named graph is
		// looked for in all, and finding it in both a and b fails, listing [a, b].
		final List<String> aHolders = new ArrayList<>();
		for (String aDb : mKernel.get().list().stream().sorted().collect(Collectors.toList())) {
			try {
				if (local(aDb, aConn -> aConn.ask("ask { graph <" + theGraph + "> { ?s ?p ?o } }").execute())) {
					aHolders.add(aDb);
					if (Values.isVirtual(theGraph)) {
						break;
					}
				}
			}
			catch (RuntimeException e) {
				// A database whose ask fails is logged and skipped, not treated as an error.
				LOGGER.debug("The database {} does not answer for {}", aDb, theGraph, e);
			}
		}
		if (aHolders.isEmpty()) {
			throw new ResourceNotFoundException("No database of this server holds the graph " + theGraph);
		}
		if (aHolders.size() > 1) {
			throw new IllegalArgumentException("The graph " + theGraph + " is held by several databases: " + aHolders);
		}
		return aHolders.get(0);
	}

	private void ensureDatabase(final CachedGraph theGraph) {
		// The local target creates missing databases through the kernel; a remote one does so
		// through its admin connection.
		if (isLocal(theGraph.getTarget().getName())) {
			if (!mKernel.get().list().contains(theGraph.getDatabase())) {
				mKernel.get().createDatabase(Metadata.create().set(DatabaseOptions.NAME, theGraph.getDatabase()));
			}
			return;
		}
		try (AdminConnection aAdmin = ((ServerTarget) theGraph.getTarget()).admin()) {
			if (!aAdmin.list().contains(theGraph.getDatabase())) {
				aAdmin.newDatabase(theGraph.getDatabase()).create();
			}
		}
	}

	private void dropCopy(final CachedGraph theGraph) {
		try (Connection aConn = connect(theGraph.getTarget(), theGraph.getDatabase())) {
			// DROP SILENT makes a missing graph no error, so dropping twice, or a cache never
			// loaded, succeeds.
			aConn.update("drop silent graph <" + theGraph.getName() + ">").execute();
		}
		catch (UnknownDatabaseException e) {
			// a cache registered only made no database on its target: it has no copy
			LOGGER.debug("No copy of {} to drop", theGraph.getName(), e);
		}
	}

	/**
	 * A connection to the database on the target: on this server, as the user of the thread.
	 */
	private Connection connect(final CacheTarget theTarget, final String theDb) {
		// Remote targets connect over HTTP with the target's own credentials.
		if (!isLocal(theTarget.getName())) {
			return ((ServerTarget) theTarget).connect(theDb);
		}
		// The local connection is opened as the thread's current subject, so the user's own
		// database permissions apply.
		final DatabaseConnection aConnection = ShiroUtils.executeAs(SecurityUtils.getSubject(), () -> mKernel.get().getConnection(theDb, Options.empty()));
		// it gets one it cannot close, closed with it
		return new DatabaseConnectionWrapper(new DelegatingDatabaseConnection(aConnection) {
			@Override
			public void close() {
			}
		}, mKernel.get()) {
			@Override
			protected void _close() {
				aConnection.close();
			}
		};
	}

	/**
	 * Runs the function on a connection to the database of this server, as the user of the thread.
	 */
	private <T> T local(final String theDb, final Function<Connection, T> theFunction) {
		// target() for the local name neither throws nor checks permissions, so only the database
		// access itself is checked.
		try (Connection aConn = connect(target(CacheTarget.LOCAL_CACHE_TARGET_NAME), theDb)) {
			return theFunction.apply(aConn);
		}
	}

	/**
	 * Reads the records of the system index once.
	 */
	private void load() {
		// Double-checked: the volatile read skips the lock once loaded, and the second check
		// inside the lock stops two threads from reading twice.
		if (mLoaded) {
			return;
		}
		synchronized (this) {
			if (mLoaded) {
				return;
			}
			final List<JsonObject> aGraphs = new ArrayList<>();
			try (IndexConnection aConn = mSystemIndex.get().openConnection()) {
				aConn.begin();
				try (IndexReader aReader = aConn.getReader();
				     CloseableIterator<Statement> aIter = Indexes.statements(aReader, STORE, null, null, STORE)) {
					while (aIter.hasNext()) {
						final Statement aStmt = aIter.next();
						final JsonObject aJson = JsonParser.parseString(Value.lex(aStmt.object())).getAsJsonObject();
						if (aStmt.predicate().equals(TARGET_RECORD)) {
							final ServerTarget aTarget = new ServerTarget(CacheMetadataSerializers.cacheTargetFromJson(aJson));
							mTargets.put(aTarget.getName(), aTarget);
						}
						else {
							// Graph records are kept aside until every record is read, so a graph
							// can find its target whatever order the records come in.
							aGraphs.add(aJson);
						}
					}
				}
				aConn.commit();
			}
			catch (Exception e) {
				throw new DrasatorException("The cache records could not be read", e);
			}
			for (JsonObject aJson : aGraphs) {
				final CachedGraph aRead = CacheMetadataSerializers.cachedGraphFromJson(aJson);
				// A remote graph is bound to the ServerTarget instance held in mTargets. A graph
				// whose target is no longer recorded is skipped.
				final CacheTarget aTarget = isLocal(aRead.getTarget().getName()) ? aRead.getTarget() : mTargets.get(aRead.getTarget().getName());
				if (aTarget != null) {
					mGraphs.put(aRead.getName(), new CachedGraph(aRead.getName(), aRead.getDatabase(), aRead.getRefreshScript(), aTarget, aRead.getGraphName(),
					                                             aRead.getExternalComputeSourceName(), aRead.getExternalComputeJDBCSourcePartitionColumn()) {});
					// A record without a status is treated as only registered.
					mStatus.put(aRead.getName(), Optional.ofNullable(aJson.get("status")).map(anElem -> anElem.getAsString()).orElse(REGISTERED));
				}
			}
			// Set only after a full read; if the read throws, the flag stays false and the next
			// call reads again.
			mLoaded = true;
		}
	}

	/**
	 * Writes all the records to the system index.
	 */
	private synchronized void save() {
		// Every call rewrites the whole STORE context: it removes the context and adds one
		// statement per target and per graph, in one transaction.
		final List<Statement> aRecords = new ArrayList<>();
		for (CacheTarget aTarget : mTargets.values()) {
			aRecords.add(Values.statement(STORE, TARGET_RECORD, Values.literal(CacheMetadataSerializers.cacheTargetToJson(aTarget, false).toString()), STORE));
		}
		for (CachedGraph aGraph : mGraphs.values()) {
			final JsonObject aJson = CacheMetadataSerializers.cachedGraphToJson(aGraph, true);
			// The status goes into the graph's JSON under "status", which load reads back.
			aJson.addProperty("status", mStatus.get(aGraph.getName()));
			aRecords.add(Values.statement(STORE, GRAPH_RECORD, Values.literal(aJson.toString()), STORE));
		}
		try (IndexConnection aConn = mSystemIndex.get().openConnection()) {
			aConn.begin();
			try (IndexWriter aWriter = aConn.getWriter()) {
				Indexes.removeContext(aWriter, STORE);
				Indexes.add(aWriter, aRecords);
			}
			aConn.commit();
		}
		catch (Exception e) {
			throw new DrasatorException("The cache records could not be written", e);
		}
	}

	/**
	 * A target registered with the server: another server, reached over HTTP with the target's user.
	 */
	static final class ServerTarget extends CacheTarget {

		/**
		 * Copies every field of the given target, so remote targets can be cast to ServerTarget.
		 */
		ServerTarget(final CacheTarget theTarget) {
			super(theTarget.getName(), theTarget.getHostname(), theTarget.getPort(), theTarget.getUsername(), theTarget.getPassword());
		}

		String url() {
			return "http://" + getHostname() + ":" + getPort();
		}

		@Override
		public Connection connect() {
			// Without a database name, connects to CACHE_DB.
			return connect(CACHE_DB);
		}

		Connection connect(final String theDb) {
			return ConnectionConfiguration.to(theDb).server(url()).credentials(getUsername(), getPassword()).connect();
		}

		AdminConnection admin() {
			return AdminConnectionConfiguration.toServer(url()).credentials(getUsername(), getPassword()).connect();
		}
	}
}
