package com.selrobex.drasator;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.action.CreateDatabaseKernelAction;
import com.selrobex.drasator.action.KernelSecurityContext;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.NamedGraphSecurityManager;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SensitiveProperty;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.starrocks.NativeStorageKernel;
import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DrasatorKernel implements Kernel {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	/**
	 * Map which stores the current {@link Database}s by name
	 */
	private final Map<String, Database> mDbCache = new MapMaker()//
	                                               .concurrencyLevel(16)//
	                                               .makeMap();

	/**
	 * The factory used to create the databases
	 */
	private final DatabaseFactory mDatabaseFactory;

	/**
	 * The index bulk loader factory used when creating databases
	 */
	private final IndexBulkLoaderFactory mBulkLoaderFactory;

	private final SecureStoredQueries mStoredQueries;
	private final SecureStoredFunctions mStoredFunctions;

	private final NativeStorageKernel mStorageKernel;

	private final KernelEventNotifier mEventNotifier;

	private final SecuredQueryManager mQueryManager;

	private final SecuredProcessManager mProcessManager;

	private final DrasatorConfiguration mConfiguration;

	private final DrasatorSecurityManager mSecuredSecurityManager;
	private final NamedGraphSecurityManager mNamedGraphSecurity;

	private Options mOptions = Options.empty();

	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	private static final JobKey mShutdownJobKey = new JobKey("job:shutdown", "shutdown");

	private final MemoryContext mMemoryContext;

	private final MetricRegistry mMetrics;

	private final ApiTokenManager mApiTokenManager;

	private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

	/**
	 * Schedules a job that shuts the server down once the license has expired, after a grace period of at most seven days.
	 */
	private static void scheduleExpirationJob(final Scheduler theScheduler, final DrasatorLicense theLicense) throws DrasatorException {
		if (theLicense.getInfo().getExpirationDate() != null) {
			long sevenDays = TimeUnit.DAYS.toMillis(7L);
			long aGracePeriod = Math.min(SystemUtil.getPropertyAsLong("expiration.grace.period", sevenDays), sevenDays);
			long aExecutionTime = theLicense.getInfo().getExpirationDate().getTime() + aGracePeriod;

			JobDetail aJob = JobBuilder.newJob(ShutdownJob.class).withIdentity(mShutdownJobKey).build();
			aJob.getJobDataMap().put("file", theLicense.getFile());

			Trigger aJobTrigger = TriggerBuilder.newTrigger()
			                                    .withIdentity(String.format("trigger:shutdown:%d", Long.valueOf(aExecutionTime)), "shutdown")
			                                    .startAt(new Date(aExecutionTime))
			                                    .forJob(aJob)
			                                    .build();

			try {
				theScheduler.scheduleJob(aJob, aJobTrigger);
			}
			catch (SchedulerException e) {
				throw new DrasatorException(e);
			}
		}
	}

	public static final class ShutdownJob implements Job {
		@Override
		public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
			File aFile = (File) theJobExecutionContext.getMergedJobDataMap().get("file");

			DrasatorLicense aLicense = null;
			if (aFile != null) {
				try {
					theJobExecutionContext.getScheduler().deleteJob(mShutdownJobKey);
					aLicense = new DrasatorLicense(aFile);
					scheduleExpirationJob(theJobExecutionContext.getScheduler(), aLicense);
				}
				catch (Exception e) {
					throw new JobExecutionException(e);
				}
			}

			int aExitCode = 1;
			if (theJobExecutionContext.getMergedJobDataMap().containsKey("code")) {
				try {
					aExitCode = Integer.parseInt(theJobExecutionContext.getMergedJobDataMap().getString("code"));
				}
				catch (NumberFormatException e) {
				}
			}

			Date aExpiration = aLicense != null ? aLicense.getInfo().getExpirationDate() : new Date();

			if (aExpiration != null && aExpiration.before(new Date())) {
				LOGGER.info("Your Drasator license period has expired.  Please visit http://license.example for information on obtaining a new license.");
				System.exit(aExitCode);
			}
		}
	}

	@Override
	public DrasatorConfiguration getConfiguration() {
		return mConfiguration;
	}

	@Override
	public PermissionManager getPermissionManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public RoleManager getRoleManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public ServerUserManager getUserManager() {
		return mSecuredSecurityManager;
	}

	@Override
	public ApiTokenManager getApiTokenManager() {
		return mApiTokenManager;
	}

	@Override
	public KernelQueryManager getQueryManager() {
		return mQueryManager;
	}

	@Override
	public KernelProcessManager getProcessManager() {
		return mProcessManager;
	}

	@Override
	public StoredQueries getStoredQueries() {
		return mStoredQueries;
	}

	@Override
	public SecureStoredFunctions getStoredFunctions() {
		return mStoredFunctions;
	}

	@Override
	public FunctionRegistry getFunctionRegistry() {
		return mStoredFunctions.asFunctionRegistry();
	}

	@Override
	public Subject login(final String theIP, AuthenticationToken theAuthToken) throws DrasatorAuthenticationException {
		Preconditions.checkState(!mIsShutdown.get(), "Kernel is shutting down");

		// clear any subject bound to this thread
		logout(ThreadContext.getSubject());

		// bind the security manager to this thread so the shiro context is correct
		ThreadContext.bind(mSecurityManager);

		Object aPrincipal = theAuthToken.getPrincipal();
		String aUser = aPrincipal == null ? null : aPrincipal.toString();
		if (aUser == null) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, "No username provided");
			throw new DrasatorAuthenticationException("Username not contained in connection properties");
		}

		Subject aSubject = new Subject.Builder(mSecurityManager).host(theIP).buildSubject();

		try {
			aSubject.login(theAuthToken);
		}
		catch (UnknownAccountException e) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, e);

			throw new DrasatorAuthenticationException(String.format("Authentication failed because account '%s' is unknown", aUser), e);
		}
		catch (IncorrectCredentialsException e) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, "Invalid credentials");

			throw new DrasatorAuthenticationException(String.format("Authentication failed because an incorrect password was provided for account '%s'", aUser),
			                                         e);
		}
		catch (AuthenticationException e) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, e);

			throw new DrasatorAuthenticationException(String.format("Authentication failed for account '%s'", aUser), e);
		}

		// if login succeeded, bind the subject to the current thread
		ThreadContext.bind(aSubject);

		Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");

		if (theAuthToken instanceof UsernamePasswordToken) {
			char[] aPassword = ((UsernamePasswordToken) theAuthToken).getPassword();
			if (aPassword != null) {
				aSubject.getSession()
					.setAttribute("PASSWORD_SESSION_KEY", new String(aPassword));
			}
		}

		KernelEvent<?> aEvent = KernelEvent.builder(KernelEventType.Authentication).user(aUser).ip(theIP).create();

		mEventNotifier.notifyListeners(aEvent);

		return aSubject;
	}

	@Override
	public void logout() {
		logout(ThreadContext.getSubject());
		ThreadContext.remove();
	}

	public void logout(Subject theSubject) {
		if (theSubject != null && theSubject.isAuthenticated()) {
			theSubject.logout();
		}
	}

	@Override
	public Options authenticate(final String theDb, boolean theReasoningFlag) throws DrasatorException {
		assertReady();

		Preconditions.checkNotNull(theDb, "Must specify the database name");

		Options aMeta = Options.create();

		try {
			Kernels.assertAuthenticated();

			Metadata dbMeta = getAllNonSecureOptions(theDb);

			DatabaseOptions.copyParserOptions(dbMeta, aMeta);

			for (MetaProperty aOption : dbMeta) {
				if (!DatabaseOptions.PARSER_OPTIONS.containsKey(aOption)) {
					aMeta.set(Option.create(aOption.getName()), dbMeta.get(aOption));
				}
			}
		}
		catch (Exception e) {
			fireAccessFailed(KernelEventType.Authentication, ShiroUtils.getAuthenticatedUsername(), ShiroUtils.getAuthenticatedUserIP(), theDb, e);

			Throwables.throwIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}

		mEventNotifier.notifyListeners(KernelEventType.Authentication, theDb);

		return aMeta;
	}

	private void fireAccessFailed(KernelEventType theType,
	                              String theUser,
	                              String theIP,
	                              String theDb,
	                              String theReason) {
		KernelEvent<String> aEvent = KernelEvent.<String> builder(theType).user(theUser)
		                                                                  .ip(theIP)
		                                                                  .db(theDb)
		                                                                  .value(theReason)
		                                                                  .flag(KernelEvent.Flags.Failure)
		                                                                  .create();

		mEventNotifier.notifyListeners(aEvent);
	}

	private void fireAccessFailed(KernelEventType theType,
	                              String theUser,
	                              String theIP,
	                              String theDb,
	                              Throwable theCause) {
		String aDesc = Kernels.throwableToMessage(theCause);

		fireAccessFailed(theType, theUser, theIP, theDb, aDesc);
	}

	private void finishConnection(final UUID theTxId,
	                              final DatabaseConnection theConn,
	                              final Subject theSubject) throws DrasatorException {
		if (theConn != null && (theTxId == null || mIsShutdown.get())) {
			theConn.close();
		}

		logout(theSubject);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException {
		assertReady();

        final Subject aSubject = Kernels.assertAuthenticated();

		final UUID theTxId = theOptions.get(ConnectionContext.TX);

		final boolean theMustHaveReadPerms = theOptions.is(ConnectionContext.MUST_HAVE_READ_PERMISSION);

		try {

			final Database aDb = assertOnline(theDb);

			final Duration aQueryTimeout = getOptions(theDb).get(DatabaseOptions.QUERY_TIMEOUT, mConfiguration);
			final Duration aUpdateQueryTimeout = getOptions(theDb).get(DatabaseOptions.QUERY_UPDATE_TIMEOUT, mConfiguration);

			ConnectionContext.ConnectableContextBuilder aContextBuilder = ConnectionContext.builder();

			for (Option aOption : theOptions) {
				aContextBuilder.put(aOption, theOptions.get(aOption));
			}

			if (mMemoryContext != null) {
				aContextBuilder.put("memory.cxt", mMemoryContext);
			}

			// add the function registry to the context
			aContextBuilder.put(FunctionRegistry.class, getStoredFunctions().asFunctionRegistry());

			String aAuthUser = ShiroUtils.getAuthenticatedUsername();

			boolean aNGSecEnabled;
			if (aDb.getOptions().contains(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED)) {
				aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) && aDb.getOptions().is(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED);
			}
			else {
				aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) && mConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY);
			}

			if (aNGSecEnabled) {
				GraphFilter aGraphFilter = new NamedGraphSecurityManagerGraphFilter(mNamedGraphSecurity, aAuthUser, theDb);

				aContextBuilder.put(GraphFilter.class, aGraphFilter);
			}

			ImmutableSet<IRI> aSensitiveProps = getSensitiveProperties(aAuthUser, theDb);

			if (!aSensitiveProps.isEmpty()) {
				aContextBuilder.put(Plans.SENSITIVE_PROPERTIES, aSensitiveProps);
			}

			// read permission is required when asked for, otherwise read or write permission is enough
			if (theMustHaveReadPerms) {
				Kernels.assertReadPerms(theDb);
			}
			else {
				Kernels.assertReadOrWritePerms(theDb);
			}

			// the open connection limit is only checked for connections opened without a transaction
			if (theTxId == NO_TX) {
				LOGGER.trace("NO txId");
				assertOpenConnectionLimit(aDb);
			}
			else {
				LOGGER.trace("Setting txId to {}", theTxId);
				aContextBuilder.put(UUID.class, theTxId);
			}

			DatabaseConnection aConn = aDb.openConnection(aContextBuilder.build());

			aConn = new KernelDbConnection(aConn, aSubject, aQueryTimeout, aUpdateQueryTimeout);

			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED)) {
				aConn = new NotifyingDatabaseConnection(aConn);
			}

			return aConn;
		}
		catch (Throwable e) {
			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED) && (Kernels.isSecurityException(e))) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theDb, theTxId, theFlags);
			}

			try {
				logout(aSubject);
			}
			catch (Exception ignore) {
			}

			Throwables.throwIfInstanceOf(e, DrasatorException.class);

			Throwables.throwIfInstanceOf(e, UnknownTransactionException.class);
			throw new DrasatorException(e);
		}
	}

	private ImmutableSet<IRI> getSensitiveProperties(final String theAuthUser, final String theDb) {
		final Metadata aMetadata = getOptions(theDb);
		final Collection<IRI> aDefaultSensitiveProps = aMetadata.get(SecurityOptions.SENSITIVE_PROPERTIES);
		final Collection<SensitiveProperty> aSensitivePropGroups = aMetadata.get(SecurityOptions.SENSITIVE_PROPERTY_GROUPS);

		// nothing is hidden if there are no sensitive properties or the user is a super user
		if (aDefaultSensitiveProps.isEmpty() && aSensitivePropGroups.isEmpty() || ShiroUtils.isSuperUser()) {
			return ImmutableSet.of();
		}

		//auth user's readable sensitive property groups, represented as a set of Strings in which each
		//string (sensitive property 'resource name') is a sensitive property group or the empty string if
		//the default hidden properties are readable
		final Set<String> aReadableGroups = mSecuredSecurityManager.getEffectiveUserPerms(theAuthUser).stream()
		                                                           .filter(theInput -> theInput.getResourceType() == CoreResourceType.SENSITIVE_PROPERTIES)
		                                                           .filter(theInput -> theInput.getActionType() == ActionType.READ)
		                                                           .filter(theInput -> ((String) theInput.getResourceNames().get(0)).equals(theDb))
		                                                           .map(theInput -> theInput.getResourceNames().size() == 1 ? "" : (String) theInput.getResourceNames().get(1))
		                                                           .collect(Collectors.toSet());

		//collect those readable properties
		final Set<IRI> aReadableProps = Sets.newHashSet();

		//collect those that are not readable (either because they are in sensitive property groups that are
		//not in the aReadableGroups set, or because they are default sensitive properties that are not in the
		//aReadableGroups set
		final Set<IRI> aSensitiveProps = Sets.newHashSet();

		if (aReadableGroups.contains("")) {
			//add all default sensitive properties to the readable props
			aReadableProps.addAll(aDefaultSensitiveProps);
		}
		else {
			//add all default sensitive properties to the sensitive props
			aSensitiveProps.addAll(aDefaultSensitiveProps);
		}

		for (SensitiveProperty aSensitiveProp : aSensitivePropGroups) {
			IRI aProp = aSensitiveProp.getIRI();
			//if the readable groups does contain the current sensitive property group
			//then the current sensitive property will be put into the readable props set
			//or else if the current sensitive property has not yet been put into the readable props set
			//then it will get put into the sensitive props set
			if (aReadableGroups.contains(aSensitiveProp.getGroup())) {
				aReadableProps.add(aProp);
				aSensitiveProps.remove(aProp);
			}
			else if (!aReadableProps.contains(aProp)) {
				aSensitiveProps.add(aProp);
			}
		}

		return ImmutableSet.copyOf(aSensitiveProps);
	}


	/**
	 * Returns the database with the given name.
	 *
	 * @see com.selrobex.drasator.Kernel#getDatabase(String)
	 */
	@Override
	public Database getDatabase(final String dbName) {
		assertReady();
		return get(dbName);
	}

	/**
	 * Returns an unmodifiable view of all the current databases.
	 */
	Collection<Database> getDatabases() {
		assertReady();
		return Collections.unmodifiableCollection(mDbCache.values());
	}

	private static final class NamedGraphSecurityManagerGraphFilter implements GraphFilter {
		private final NamedGraphSecurityManager mSecurityManager;
		private final String mUser;
		private final String mDatabase;

		NamedGraphSecurityManagerGraphFilter(final NamedGraphSecurityManager theSecurityManager, final String theUser, final String theDatabase) {
			mSecurityManager = theSecurityManager;
			mUser = theUser;
			mDatabase = theDatabase;
		}

		@Override
		public boolean canAccess(ActionType theAction, Resource theURI) {
			return mSecurityManager.canAccess(mUser, mDatabase, theAction, theURI);
		}

		@Override
		public Iterable<Resource> hasAccessTo(ActionType theAction) {
			return mSecurityManager.hasAccessTo(mUser, mDatabase, theAction);
		}
	}

	@Override
	public String createDatabase(final Metadata theDbOptions) throws DrasatorException {
		return createDatabase(theDbOptions, false, path -> null);
	}

	private String createDatabase(final Metadata theDbOptions,
	                              final List<RDFStream> theStreams) throws DrasatorException {
		assertNotSafeMode();

		String dbName = theDbOptions.get(DatabaseOptions.NAME);

		Kernels.assertValidDatabaseName(dbName, theDbOptions);

		assertDbNotExists(dbName);

		try (CreateDatabaseKernelAction createAction = new CreateDatabaseKernelAction(mBulkLoaderFactory,
		                                                                              mDatabaseFactory,
		                                                                              theDbOptions,
		                                                                              theStreams,
		                                                                              mStorageKernel,
		                                                                              mMetrics)) {
			assertReady();
			KernelSecurityContext securityCtx = new KernelSecurityContext(Kernels.assertAuthenticated(), mSecuredSecurityManager, mSecurityManager);
			return createAction.execute(new DrasatorKernelActionContext(securityCtx));
		}
	}

	public String createDatabase(final Metadata theDbOptions, RDFStream... theStreams) throws DrasatorException {
		return createDatabase(theDbOptions, Lists.newArrayList(theStreams));
	}
}
