package com.selrobex.drasator;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.action.KernelActionContext;
import com.selrobex.drasator.action.KernelSecurityContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.query.DelegatingReadQuery;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.drasator.stark.IRI;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Implementation of {@link Kernel}.
 */
@Singleton
public final class DrasatorKernel implements Kernel {
	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	private final SecuredProcessManager             mProcessManager;
	/**
	 * Hold the opened databases, simply cache.
	 */
	private final Map<String, Database>             mDbCache      = new MapMaker().concurrencyLevel(16).makeMap();

	private final File                              mHome;

	private final DrasatorConfiguration              mConfiguration;

	private final TripleCountLimit                  mTriplLimit;

	private final SystemInfo 						mSystemInfo;
	private final KernelEventNotifier               mEventNotifier;
	private final int                               mDatabaseCountLimit;


	private class SecureStoredFunctions implements StoredFunctions {

		private final StoredFunctions mDelegate;

		private final FunctionRegistry mBuiltins;

		private final Map<String, StoredFunctionDefinition> mFunctions;

		private final FunctionRegistry mRegistryView;

		private SecureStoredFunctions() {
			mDelegate = mSystemInfo.getStoredFunctions();
			mBuiltins = FunctionRegistry.Instance;
			mFunctions = Maps.newHashMap();
			mRegistryView = new FunctionRegistry() {
				@Override
				public FunctionDefinition get(String theURI) {
					// Stored functions are keyed in lower case, so the URI is lowered for that
					// lookup, while built-ins get the URI as given. A stored function shadows a
					// built-in with the same name.
					FunctionDefinition aDefn = mFunctions.get(theURI.toLowerCase());
					if (aDefn == null) {
						aDefn = mBuiltins.get(theURI);
					}
					return aDefn;
				}

				@Override
				public Iterator<FunctionDefinition> iterator() {
					// Built-ins come first, then stored functions. A definition registered under
					// several names appears once for each name.
					return Iterators.concat(mBuiltins.iterator(), mFunctions.values().iterator());
				}
			};
			// All stored definitions are joined into one text and parsed in a single pass. If any
			// of them fails to parse, none are registered, and the failure is only logged so
			// construction still completes.
			String functions = Joiner.on("\n").join(Iterables.transform(mDelegate, StoredFunction::getDefinition));
			if (functions.length() > 0) {
				try {
					// No permission check here, unlike load(), so functions that were already
					// stored are restored whatever the current subject is.
					internalLoad(functions);
				}
				catch (Exception theE) {
					LOGGER.warn("Failed to load stored functions", theE);
				}
			}
		}
		private void assertCanPerformActionOnFunctions(ActionType action) throws DrasatorAuthorizationException {
			// Every function change needs the action on all resources, not only on one function.
			ShiroUtils.require(action, CoreResourceType.ALL, "*");
		}

		@Override
		public void clear() {
			assertCanPerformActionOnFunctions(ActionType.DELETE);
			mDelegate.clear();
			mFunctions.clear();
		}

		private String normalize(String name) {
			// function names are matched case-insensitively
			return name.toLowerCase();
		}

		@Override
		public void load(String definitions) throws DrasatorException {
			assertCanPerformActionOnFunctions(ActionType.WRITE);
			// Definitions are parsed and registered in memory before anything is persisted, so a
			// parse failure adds nothing to either side.
			List<StoredFunctionDefinition> aFunctions = internalLoad(definitions);
			for (StoredFunctionDefinition aFunction : aFunctions) {
				mDelegate.add(aFunction);
			}
		}

		List<StoredFunctionDefinition> parseFunctions(String theDefinitions) throws QueryParseException, PlanException {
			ASTFunctionDefinitions aSequence;
			try {
				aSequence = SyntaxTreeBuilder.parseFunctionDefinitions(theDefinitions);
			}
			catch (ParseException | TokenMgrError e) {
				throw new QueryParseException(e.getMessage(), e);
			}
			Map<String, String> aPrefixes = Maps.newHashMap();
			PlanVarInfo.Builder theVarInfoBuilder = PlanVarInfo.builder();
			// Parsing resolves calls through mRegistryView, so new definitions can call built-ins
			// and functions that are already loaded.
			PlanContext aPlanContext = PlanContext.builder().set(Plans.FUNCTION_REGISTRY, mRegistryView).build();
			QueryParserImpl.GeneratePlan aGenerator = new QueryParserImpl.GeneratePlan(aPlanContext, theVarInfoBuilder);
			StringEscapesProcessor.process(aSequence);
			// Relative IRIs in definitions resolve against this fixed base.
			BaseDeclProcessor.process(aSequence, "http://api.drasator.com/");
			PrefixDeclProcessor.process(aSequence, aPrefixes);
			BlankNodeVarProcessor.process(aSequence);
			for (ASTFunctionDefinition aDefn : aSequence.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, null);
			}
			return aGenerator.getLocalFunctions();
		}

		/**
		 * Synchronized so that concurrent loads do not interleave their puts into the plain
		 * HashMap.
		 */
		private synchronized List<StoredFunctionDefinition> internalLoad(String definitions) throws DrasatorException {
			try {
				List<StoredFunctionDefinition> aFunctions = parseFunctions(definitions);
				for (StoredFunctionDefinition aDefn: aFunctions) {
					for (String aName : aDefn.getNames()) {
						mFunctions.put(normalize(aName), aDefn);
					}
				}
				return aFunctions;
			}
			catch (PlanException | VisitorException | QueryParseException e) {
				throw new DrasatorException(e);
			}
		}

		@Override
		public void remove(String name) throws DrasatorException {
			assertCanPerformActionOnFunctions(ActionType.DELETE);
			// The name may be any alias. All names of the definition are then dropped, and the
			// persisted copy is removed by its primary name.
			StoredFunctionDefinition aDefn = mFunctions.remove(normalize(name));
			if (aDefn == null) {
				throw new FunctionNotFoundException("Stored function not found: " + name);
			}
			for (String aName : aDefn.getNames()) {
				mFunctions.remove(normalize(aName));
			}
			// Persistence is updated only after the in-memory entries are gone and the name was
			// found.
			mDelegate.remove(aDefn.getName());
		}

		@Override
		public StoredFunction get(String name) throws DrasatorException {
			StoredFunction aFunction = mFunctions.get(normalize(name));
			if (aFunction == null) {
				throw new FunctionNotFoundException("Stored function not found: " + name);
			}
			return aFunction;
		}

		@Override
		public Iterator<StoredFunction> iterator() {
			// Iterates the persisted functions, not the in-memory name map, so each definition is
			// listed once.
			return mDelegate.iterator();
		}

		public FunctionRegistry asFunctionRegistry() {
			return mRegistryView;
		}
	}

	/**
	 * Job to set a database online.
	 */
	public static class Online implements Job {
		@Override
		public void execute(final JobExecutionContext theContext) throws JobExecutionException {
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

			final String aDb = theMap.getString("db");

			final DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");

			if (aDb == null) {
				throw new JobExecutionException("Cannot execute a job without a db name");
			}
			// Quartz runs this on its own thread, so the security manager is bound here for
			// executeAs to work. It is unbound in finally so a pooled thread does not keep it.
			ThreadContext.bind(kernel.getSecurityManager());
			final Subject aSubject = (Subject)theMap.get("user");
		  try {
			ShiroUtils.executeAs(aSubject, () -> {
				LOGGER.info(String.format("Setting the database %s online", aDb));

				// A subject without a principal gives a monitor with no user.
				String aUser = aSubject.getPrincipal() != null ? aSubject.getPrincipal().toString() : null;
				try (ProcessMonitor aMonitor = kernel.getProcessManager().createMonitor(ProcessType.Online, null, aDb, aUser)) {
					// Order matters. The flag is persisted and listeners are told only after
					// online() succeeds, so a failure leaves the database marked offline and sends
					// no event.
					kernel.get(aDb).online(aMonitor);

					kernel.mSystemInfo.set(aDb, DatabaseOptions.ONLINE, Boolean.TRUE);

					kernel.mEventNotifier.notifyListeners(KernelEventType.Online, aDb);
				}
				catch (Exception e) {
					// log an error, this job can't throw anything
					LOGGER.error(String.format("Setting the database %s online failed", aDb), e);
				}
			});
		  } finally {
			  ThreadContext.unbindSecurityManager();
		  }
		}
	}

	/**
	 * A query wrapper which adds audit events on failure for authentication/authorization
	 * failures.
	 */
	private class SecuredReadQuery<T extends QueryResult<?>> extends DelegatingReadQuery<T> {
		private final String mDb;

		private SecuredReadQuery(ReadQuery<T> theQuery, String theDb) {
			super(theQuery);
			mDb = theDb;
		}

		@Override
		public T execute() throws QueryExecutionFailure {
		   try {
			  // Permissions are checked on every execute against the subject current at that time,
			  // not when the query was built.
			  Kernels.assertReadPerms(mDb);
			  return super.execute();
		   }
		   catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
			  // An access failure is reported as an audit event and then wrapped, so callers only
			  // see QueryExecutionFailure.
			  fireAccessFailed(KernelEventType.Query,
							   ShiroUtils.getAuthenticatedUsername(),
							   ShiroUtils.getAuthenticatedUserIP(),
							   mDb, e);
			  throw new QueryExecutionFailure(e);
		   }
		}

		@Override
		public String explain(boolean verbose) throws QueryExecutionFailure {
			try {
				Kernels.assertReadPerms(mDb);
				return super.explain(verbose);
			} catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
				fireAccessFailed(KernelEventType.Query, ShiroUtils.getAuthenticatedUsername(), ShiroUtils.getAuthenticatedUserIP(), mDb,
						e);
				throw new QueryExecutionFailure(e);
			}
		}
	}

	private class SecuredUpdateQuery extends DelegatingUpdateQuery {
		private final String mDb;

		private SecuredUpdateQuery(UpdateQuery theQuery, String theDb) {
			super(theQuery);
			mDb = theDb;
		}

		@Override
		public Void execute() throws QueryExecutionFailure {
			// Delegates to the callback form so the permission check stays in one place.
			return execute(OnQueryEnd.noop());
		}

		@Override
		public Void execute(OnQueryEnd onEnd) throws QueryExecutionFailure {
			try {
				// Updates need write permission. Reads and explains of reads need only read
				// permission.
				Kernels.assertWritePerms(mDb);
				super.execute(onEnd);
				return null;
			} catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
				throw new QueryExecutionFailure(e);
			}
		}

		@Override
		public String explain(boolean verbose) throws QueryExecutionFailure {
			try {
				Kernels.assertWritePerms(mDb);
				return super.explain(verbose);
			} catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
				fireAccessFailed(KernelEventType.Query, ShiroUtils.getAuthenticatedUsername(), ShiroUtils.getAuthenticatedUserIP(), mDb,
						e);
				throw new QueryExecutionFailure(e);
			}
		}

	}

	/**
	 * Upgrades the metadata of the system catalog.
	 */
	static class MetadataUpgrade implements BiFunction<Integer, Metadata, Metadata> {

		/**
		 * These are defined here only so their keys can be removed from old catalogs.
		 */
		private final ConfigProperty<String> DEPRECATED_LAST_COMMITTED_TX = MetaProperty.config("transaction.last", String.class).database().temporary().build();
		private final ConfigProperty<Boolean> OBSOLETE_TRANSACTION_LOGGING_LINUX_DIRECT_IO_DISABLED = MetaProperty.config("transaction.logging.linux_direct_io.disable", Boolean.class).database().temporary().build();
		private final ConfigProperty<Boolean> OBSOLETE_QUERY_PP_CONTEXTS = MetaProperty.config("query.pp.contexts", Boolean.class).database().temporary().build();

		// Metadata changes per database, kept to be persisted after the upgrade.
		private final Map<String, Metadata> mMetadataChanges = Maps.newHashMap();
		private final boolean isEnabled;

		MetadataUpgrade(final DrasatorConfiguration theConfig) {
			this(theConfig.get(DrasatorConfiguration.AUTO_UPGRADE));
		}

		MetadataUpgrade(boolean theIsEnabled) {
			this.isEnabled = theIsEnabled;
		}

		@Override
		public Metadata apply(final Integer theVersion, final Metadata theMetadata) {
			// The enabled check runs before the version check and before any change.
			if (!isEnabled) {
				throwUpgradeDisabledException();
			}

			// Versions above 3 are rejected. Lower versions all go through the same steps.
			Preconditions.checkArgument(theVersion <= 3, "System catalog cannot be upgraded from version %s", theVersion);

			// Changes are made to a copy, and theMetadata is still read below for the original
			// values.
			final Metadata aUpgradedMetadata = theMetadata.copy();
			// remove all the deprecated keys
			aUpgradedMetadata.remove(OBSOLETE_TRANSACTION_LOGGING_LINUX_DIRECT_IO_DISABLED);
			aUpgradedMetadata.remove(OBSOLETE_QUERY_PP_CONTEXTS);
			aUpgradedMetadata.remove(DatabaseOptions.MODIFICATION_TIME);

			final Metadata aMetadata = Metadata.create();

			// contents equivalent to 'drasator.transaction.last' meta is converted to UUID format and
			// queued for persisting at the end of database upgrade.
			final String aLastTx = aUpgradedMetadata.remove(DEPRECATED_LAST_COMMITTED_TX);
			if (aLastTx != null) {
				// The stored value must be a valid UUID string. Otherwise fromString throws
				// IllegalArgumentException and the upgrade of this database fails.
				final UUID lastTxUUID = UUID.fromString(aLastTx);
				// The value is queued only if it differs from what the index already holds. If
				// they are equal, the queued Metadata stays empty.
				if (!lastTxUUID.equals(theMetadata.get(IndexOptions.LAST_COMMITTED_TX))) {
					aMetadata.set(IndexOptions.LAST_COMMITTED_TX, lastTxUUID);
				}
			}

			// store the label properties as a List
			Collection<IRI> old = theMetadata.get(DatabaseOptions.LABEL_PROPERTIES);
			// An existing List is kept as it is. Any other collection is copied, and List.copyOf
			// throws on a null collection or on null elements.
			List<IRI> labelProps = (old instanceof List)?(List<IRI>)old:List.copyOf(old);
			aUpgradedMetadata.set(DatabaseOptions.LABEL_PROPERTIES, labelProps);

			final String aName = theMetadata.get(DatabaseOptions.NAME);

			// One entry per database name, recorded even when it is empty. A repeated name
			// overwrites the earlier entry.
			mMetadataChanges.put(aName, aMetadata);

			return aUpgradedMetadata;
		}

		Map<String, Metadata> getMetadataChanges() {
			return mMetadataChanges;
		}

		public boolean isEnabled() {
			return isEnabled;
		}
	}

	private class DrasatorKernelActionContext implements KernelActionContext {
		private final KernelSecurityContext securityCtx;

		public DrasatorKernelActionContext(KernelSecurityContext theSecurityCtx) {
			this.securityCtx = theSecurityCtx;
		}
		@Override
		public KernelSecurityContext getSecurityContext() {
			return securityCtx;
		}
		@Override
		public DrasatorConfiguration getConfiguration() {
			return mConfiguration;
		}

		@Override
		public KernelProcessManager getProcessManager() {
			return mProcessManager;
		}

		@Override
		public File getDrasatorHome() {
			return mHome;
		}

		@Override
		public SystemInfo getSystemInfo() {
			return mSystemInfo;
		}

		@Override
		public void registerDatabase(final Database theDb) {
			DrasatorKernel.this.registerDatabase(theDb);
		}

		@Override
		public Database removeDatabase(String name) {
			// This only drops the database from the cache and returns null if it was not cached.
			return mDbCache.remove(name);
		}

		@Override
		public TripleCountLimit getTripleLimit() {
			return mTriplLimit;
		}

		@Override
		public int getDatabaseCountLimit() {
			return mDatabaseCountLimit;
		}

		@Override
		public void assertDbNotExists(String theName) {
			DrasatorKernel.this.assertDbNotExists(theName);
		}

		@Override
		public void dbPermissions(String theDatabaseName, boolean theGrant) {
			DrasatorKernel.this.dbPermissions(theDatabaseName, theGrant);
		}

		@Override
		public <T> void notifyListeners(KernelEvent<T> theEvent) {
			DrasatorKernel.this.mEventNotifier.notifyListeners(theEvent);
		}

		@Override
		public String kernelId() {
			return getId();
		}
	}

	private static <T, R extends QueryResult<T>> ReadQuery<R> withImmutableTimeout(ReadQuery<R> theQuery) throws MalformedQuery {
		return new ImmutableTimeoutReadQuery<>(theQuery);
	}

	private static UpdateQuery withImmutableTimeout(UpdateQuery theQuery) throws MalformedQuery {
		return new ImmutableTimeoutUpdateQuery(theQuery);
	}

	private static final class ImmutableTimeoutReadQuery<T extends QueryResult<?>> extends DelegatingReadQuery<T> {
		public ImmutableTimeoutReadQuery(ReadQuery<T> theQuery) {
			super(theQuery);
		}

		@Override
		public ReadQuery<T> timeout(long theTimeout) {
			// Calls to set a timeout are ignored. Returning this keeps the wrapper in a call chain
			// and keeps the timeout that was already set.
			return this;
		}
	}

	private static final class ImmutableTimeoutUpdateQuery extends DelegatingUpdateQuery {

		protected ImmutableTimeoutUpdateQuery(UpdateQuery theQuery) {
			super(theQuery);
		}

		@Override
		public UpdateQuery timeout(long theTimeout) {
			// As for reads, the update keeps the timeout it was created with.
			return this;
		}
	}

}
