package com.selrobex.drasator;
import com.clarkparsia.license.License;
import com.clarkparsia.license.VersionValidator;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reporter;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.memory.MemoryManagement;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.api.NativeMemoryMonitor;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyChange;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.NamedGraphSecurityManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.shiro.DisabledSecurityRealm;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.util.MemberIdFile;
import com.drasator.common.metrics.Metrics;
import com.drasator.starrocks.NativeStorageKernel;
import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

@Singleton
public final class DrasatorKernel implements Kernel {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);
    /**
     * Database and connection limits use getData with no default. Backups default to allowed and
     * S3 backups to not allowed.
     */
    private static final InfoProperty<Integer> DATABASE_LIMIT = DrasatorLicense.property("database.count.limit", Integer.class);
    private static final InfoProperty<Integer> CONNECTION_LIMIT = DrasatorLicense.property("database.connection.limit", Integer.class);
    private static final InfoProperty<Boolean> BACKUPS_ALLOWED = DrasatorLicense.property("backups.allowed", true);
    private static final InfoProperty<Boolean> S3BACKUPS_ALLOWED = DrasatorLicense.property("server.s3.backups.allowed", false);

    /** set of meta properties that aren't secure */
    private static final Set<MetaProperty<?>> NONSECURE_OPTIONS = StreamSupport.stream(MetaProperties.allProperties().spliterator(), false)
        .filter(Predicates.not(MetaProperty::isSecure))
        .collect(Collectors.toUnmodifiableSet());

    private final SystemInfo mSystemInfo;

    /**
     * Concurrent map for opened databases, shared across threads.
     */
    private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

    private final DatabaseFactory mDatabaseFactory;

    private final Scheduler mScheduler;

    private final KernelLock mSystemLock;

    private final IndexBulkLoaderFactory mBulkLoaderFactory;

    private final int mDatabaseCountLimit;
    private final boolean mBackupsAllowed;
    private final boolean mS3BackupsAllowed;
    private final int mOpenConnectionLimit;

    private final TripleCountLimit mTriplLimit;

    private final String mDataDir;

    private final SecureStoredQueries mStoredQueries;

    private final SecureStoredFunctions mStoredFunctions;

    private final ServiceRegistry mServiceRegistry;

    private final NativeStorageKernel mStorageKernel;

    private final KernelEventNotifier mEventNotifier;

    private final SecuredQueryManager mQueryManager;

    private final SecuredProcessManager mProcessManager;

    private final DrasatorConfiguration mConfiguration;

    private final DrasatorSecurityManager mSecuredSecurityManager;

    private final CancellationManager mCancellationManager;

    private final TransactionOracle mTransactionOracle;

    private final SystemSecurityManager mInsecureSecurityManager;

    private final File mHome;

    private final NamedGraphSecurityManager mNamedGraphSecurity;

    private Options mOptions = Options.empty();

    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

    private final String mId;

    private final String mBackupMemberId;

    private final DrasatorLicense mLicense;

    private static final JobKey mShutdownJobKey = new JobKey("job:shutdown", "shutdown");

    private boolean mInitialized = false;

    private boolean mReady = false;

    private Kernel mReplicatedKernel = null;

    private MetadataUpgrade mMetadataUpgrade;

    /**
     * Memory context for native memory management
     */
    private final MemoryContext mMemoryContext;

    /**
     * Kernel metrics, empty if metrics are disabled
     */
    private final MetricSet mKernelMetrics;

    /** Central registry for metrics */
    private final MetricRegistry mMetrics;

    /**
     * Optional reporter for metrics
     */
    private final Reporter mReporter;

    /**
     * Functionality for constructing updating/deleting indices
     */
    private final IndexIO mIndexIO;

    private NativeMemoryMonitor mLinuxMemoryMonitor = null;

    private final ApiTokenManager mApiTokenManager;

    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    public static final String BACKUP_CATALOG_INFO = "options.bk";

    public static final String BACKUP_PERMISSIONS = "permissions.bk";

    @Inject
    private DrasatorKernel(DatabaseFactory theDbFactory,
                         NativeStorageKernel theStorageKernel,
                         SystemInfo theInfo,
                         Scheduler theScheduler,
                         OptionalConstructorParam<Set<KernelModule>> theModules,
                         @Named("drasator.home") File theSystemDir,
                         OptionalConstructorParam<KernelLock> theSystemLock,
                         IndexBulkLoaderFactory theBulkLoaderFactory,
                         KernelEventBus theKernelEventNotifier,
                         DrasatorLicense theLicense,
                         IndexIO theIndexIO,
                         org.apache.shiro.mgt.SecurityManager theSecurityManager,
                         DrasatorSecurityManager theSystemSecurityManager,
                         SystemSecurityManager theNonSecuredSecurityManager,
                         NamedGraphSecurityManager theNamedGraphSecurityManager,
                         DrasatorConfiguration theConfiguration,
                         @Named("kernel.id") String theId,
                         ServiceRegistry theServiceRegistry,
                         MetricRegistry theRegistry,
                         KernelProcessManager theProcessManager,
                         TransactionOracle theTransactionOracle,
                         ApiTokenManager theApiTokenManager,
                         PasswordPolicyEnforcer thePasswordPolicyEnforcer) throws DrasatorException {
        mServiceRegistry = theServiceRegistry;
        mStorageKernel = theStorageKernel;
        mCancellationManager = theProcessManager.getCancellationManager();
        mTransactionOracle = theTransactionOracle;
        mApiTokenManager = theApiTokenManager;
        mPasswordPolicyEnforcer = thePasswordPolicyEnforcer;

        // keep a reference of the system lock object for releasing in case of errors
        if (theSystemLock.isPresent()) {
            mSystemLock = theSystemLock.get();

            // as of now we don't expect any callers who pass in a lock to not have the lock
            // already
            Preconditions.checkState(mSystemLock.isLocked(), "Lock has not been obtained");
        }
        else {
            // lock the directory and check for an existing kernel running
            mSystemLock = InterProcessLocks.forKernel(theSystemDir);

            try {
                mSystemLock.tryLock();
            } catch (Exception e) {
                throw new DrasatorException(e);
            }
        }

        try {
            mHome = theSystemDir;
            // Absolute path of the "data" directory under the home.
            mDataDir = new File(mHome, "data").getAbsolutePath();
            mId = theId;

            Environment.checkHome(mHome);

            // member id of this home, needed by backup
            mBackupMemberId = MemberIdFile.getMemberId(mHome);

            mConfiguration = theConfiguration;
            mMetadataUpgrade = new MetadataUpgrade(mConfiguration);
            mSystemInfo = theInfo;
            // SystemInfo is initialized before validateMaintenanceWindow reads the last version
            // run from it.
            mSystemInfo.init(mMetadataUpgrade);
            validateMaintenanceWindow(theInfo, theLicense, theScheduler);
            mDatabaseCountLimit = theLicense.getData(DATABASE_LIMIT);
            mOpenConnectionLimit = theLicense.getData(CONNECTION_LIMIT);
            mBackupsAllowed = theLicense.getDataOrDefault(BACKUPS_ALLOWED);
            mS3BackupsAllowed = theLicense.getDataOrDefault(S3BACKUPS_ALLOWED);
            // The bus must be a KernelEventNotifier. Otherwise the cast throws, and the catch
            // below releases the lock.
            mEventNotifier = (KernelEventNotifier) theKernelEventNotifier;
            mBulkLoaderFactory = theBulkLoaderFactory;
            mDatabaseFactory = theDbFactory;
            mScheduler = theScheduler;
            mProcessManager = new SecuredProcessManager(theProcessManager, this::isSuperUser);
            mQueryManager = new SecuredQueryManager(KernelQueryManagerImpl.builder((KernelProcessManagerImpl) theProcessManager)
                                                                          .scheduler(mScheduler)
                                                                          .eventNotifier(mEventNotifier)
                                                                          .metrics(theRegistry)
                                                                          .build(),
                                                    this::isSuperUser);
            mSecuredSecurityManager = new NotifyingSecurityManager(theSystemSecurityManager, mEventNotifier);
            mInsecureSecurityManager = theNonSecuredSecurityManager;
            mSecurityManager = theSecurityManager;
            mNamedGraphSecurity = theNamedGraphSecurityManager;
            // This must come after mSecurityManager and mInsecureSecurityManager are assigned,
            // because disableSecurity uses both.
            if (mConfiguration.get(ServerOptions.SECURITY_DISABLED) == Boolean.TRUE) {
                disableSecurity();
            }
            mLicense = theLicense;
            // This receives the kernel before construction finishes. Fields assigned below it are
            // still unset at this point.
            mTriplLimit = KernelTripleLimit.create(this);
            mStoredQueries = new SecureStoredQueries();
            mStoredFunctions = new SecureStoredFunctions();
            mMemoryContext = initMemoryContext(theConfiguration, mHome);
            KernelShutdown.register(this);
            mMetrics = theRegistry;
            mIndexIO = theIndexIO;
            // The archetypes directory is resolved against the home directory. An absolute
            // configured path replaces it entirely.
            DatabaseArchetypes.setDirectory(theSystemDir.toPath().resolve(mConfiguration.get(DrasatorConfiguration.ARCHETYPES_DIR)));

            // The "dbms.version" check keeps kernel metrics from being registered twice in a
            // shared registry. MetricRegistry rejects a name that is already registered.
            if (theConfiguration.get(Metrics.METRICS_ENABLED)
                    && !mMetrics.getNames().contains("dbms.version")) {
                Reporter aReporter = null;
                mKernelMetrics = KernelMetrics.builder(mMemoryContext)
                                                  .kernel(this)
                                                  .license(mLicense)
                                                  .nativeStorage(mStorageKernel)
                                                  .build();
                mMetrics.registerAll(mKernelMetrics);
                // A reporter is built only when the configured reporter differs from the default.
                // JMX logins are then checked against this kernel.
                if (!Metrics.METRICS_REPORTER.getDefaultValue().equals(theConfiguration.get(Metrics.METRICS_REPORTER))) {

                    aReporter = Metrics.reporter(mMetrics,
                                         theConfiguration
                                            .asOptions()
                                            .set(Metrics.METRICS_JMX_ENVIRONMENT,
                                                 ImmutableMap.of("jmx.remote.authenticator",
                                                                 new DrasatorJmxAuthenticator(this))));
                }
                mReporter = aReporter;
                // The native memory monitor exists only when metrics are enabled. Otherwise the
                // field stays null.
                mLinuxMemoryMonitor = new NativeMemoryMonitor(mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_INTERVAL),
                                                              mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_REPORT_THRESHOLD));
                mLinuxMemoryMonitor.registerMetrics(mMetrics);
                mLinuxMemoryMonitor.start();
            }
            else {
                mReporter = null;
                // With metrics off, this MetricSet returns an empty map.
                mKernelMetrics = ImmutableMap::of;
            }

            // Modules install last, once every field is assigned. An absent module set installs
            // nothing.
            theModules
                .or(Collections.emptySet())
                .forEach(m -> m.install(this));
        }
        catch (Throwable t) {
            // make sure we always unlock in case of error
            mSystemLock.unlock();
            // RuntimeExceptions and Errors are rethrown unchanged. Any other throwable is wrapped
            // in a RuntimeException.
            Throwables.propagateIfPossible(t);
            throw Throwables.propagate(t);
        }
    }

    @Override
    public void registerListener(KernelEventListener theListener) {
        mEventNotifier.registerListener(theListener);
    }

    @Override
    public void unregisterListener(KernelEventListener theListener) {
        mEventNotifier.unregisterListener(theListener);
    }

    @Override
    public MetricRegistry metrics() {
        return mMetrics;
    }

    @Override
    public CancellationManager getCancellationManager() {
        return mCancellationManager;
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mMemoryContext;
    }

    private static MemoryContext initMemoryContext(DrasatorConfiguration theServerConfig, File theHome) {
        MemoryManagement aMgmt = theServerConfig.get(DrasatorConfiguration.MEMORY_MANAGEMENT);
        // In JVM mode no memory context exists, so getMemoryContext() and the KernelMetrics
        // builder receive null.
        if (aMgmt == MemoryManagement.JVM) {
            LOGGER.info("Drasator's native memory management is disabled, JVM will manage memory");
            return null;
        }

        Path aSpillingDir = Environment.createSpillingDir(theServerConfig.get(DrasatorConfiguration.SPILLING_DIR),
                                                          theHome.toPath());
        // The heap pool defaults to 0. The native pool defaults to the QUERY_MEM_BLOCKS share of
        // the memory configuration, and that supplier runs only when the setting is absent or
        // unparsable.
        long aHeapPoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_HEAP_POOL, () -> 0L);
        long aNativePoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_NATIVE_POOL,
                                              () -> theServerConfig.getMemoryConfiguration().getMemory(MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS));
        long blockSize = readMemorySize(theServerConfig, MemoryOptions.BLOCK_SIZE, () -> 32768L);
        // Block size must be between 64 bytes and 512MB (536870912 = 512 * 1024 * 1024). It also
        // sets how many blocks fit in 256KB further down. The default of 32768 gives 8 blocks and
        // 64 gives 4096. Any size above 256KB gives 0.
        if (blockSize < 64 || blockSize > 536870912L) {
            throw new IllegalArgumentException("Block size should not be smaller than 64 bytes or larger than 512MB");
        }

        if (!UnsafeUtil.UNSAFE_AVAILABLE) {
            LOGGER.info("Unsafe is not available, will use heap memory for memory management.");
        }

        // Both pools set above zero is rejected only when Unsafe is available. Without Unsafe both
        // values pass through to the pool monitor.
        if (aHeapPoolSize > 0 && aNativePoolSize > 0 && UnsafeUtil.UNSAFE_AVAILABLE) {
            throw new IllegalArgumentException("Set either '" + DrasatorConfiguration.MANAGED_HEAP_POOL.getName() + "' or '" + DrasatorConfiguration.MANAGED_NATIVE_POOL.getName() + "' to a value >0");
        }

        long aMaxSpillingFileLength = Memory.fromReadable(theServerConfig.get(DrasatorConfiguration.SPILLING_MAX_FILE_LENGTH));
        long aSpillingSyncChunkSize = Memory.fromReadable(theServerConfig.get(DrasatorConfiguration.SPILLING_SYNC_CHUNK_SIZE));

        // number of blocks that fit in 256KB
        return new MemoryContext(MemoryPoolMonitor.create(aHeapPoolSize, aNativePoolSize), (int) blockSize, theServerConfig.get(MemoryOptions.ALLOCATE_IMMEDIATELY),
                                 aSpillingDir.toFile(), aMaxSpillingFileLength, aSpillingSyncChunkSize,(int) (256 * 1024 / blockSize), theServerConfig.get(MemoryOptions.FAIL_OOM_DURING_INIT));
    }

    /**
     * Returns the parsed size. If the setting is null, or the string cannot be parsed, it returns
     * theDefault, and an unparsable value is also logged as a warning.
     */
    private static long readMemorySize(DrasatorConfiguration theServerConfig, Option<String> theProperty, LongSupplier theDefault) {
        String theSize = theServerConfig.get(theProperty);
        if (theSize != null) {
            try {
                return Memory.fromReadable(theSize);
            }
            catch (Exception e) {
                long aDefault = theDefault.getAsLong();
                LOGGER.warn("Incorrect pool size settings {}, using the default value {}", theSize, aDefault);
                return aDefault;
            }
        }
        return theDefault.getAsLong();
    }

    /**
     * Requires a RealmSecurityManager. A failure to create "root" is only logged, and the realms
     * are replaced with the disabled realm either way.
     */
    private void disableSecurity() {
        Preconditions.checkState(mSecurityManager instanceof RealmSecurityManager,
                   "Expecting a RealmSecurityManager but got %s", mSecurityManager);


        try {
            User aUser = DefaultSecurityResourceFactory.Instance.createUser("root");

            if (!mInsecureSecurityManager.userExists(aUser)) {
                mInsecureSecurityManager.add(aUser);
            }
        }
        catch (Exception e) {
            LOGGER.error("Failed to create anonymous user for disabled security mode", e);
        }

        ((RealmSecurityManager) mSecurityManager).setRealms(ImmutableSet.of(new DisabledSecurityRealm()));
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setServerOptions(final Options theOptions) throws DrasatorException {
        // initialize() runs before mOptions is replaced.
        initialize();

        if (mOptions != null) {
            LOGGER.debug("Setting new server options for kernel");
            LOGGER.debug("Existing options are {}", mOptions);
            LOGGER.debug("New options are {}", theOptions);
        }

        mOptions = theOptions;
    }

    /**
     * Returns a copy, so callers cannot change the stored options.
     */
    @Override
    public Options getServerOptions() {
        if (mOptions == null) {
            return Options.empty();
        }
        return mOptions.copy();
    }

    /**
     * Requires WRITE on DBMS_ADMIN. Listeners are notified only after updateProperty returns
     * without throwing.
     */
    @Override
    public void setConfigurationProperty(String thePropertyName, String theValue) throws DrasatorException {
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DBMS_ADMIN, "set-property");

        LOGGER.debug("Property change was requested for: {}={}", thePropertyName, theValue);
        mConfiguration.updateProperty(thePropertyName, theValue);
        mEventNotifier.notifyListeners(KernelEventType.ServerPropertyUpdated, null, new MetaPropertyChange(thePropertyName, theValue));
    }

    @Override
    public UUID getLastAdminTx() {
        return mSystemInfo.getLastAdminTx();
    }

    @Override
    public void updateLastAdminTx(UUID theUUID) {
        mSystemInfo.updateLastAdminTx(theUUID);
    }

    /**
     * The flag is set before start, so a start that throws is not retried by a later call. It also
     * keeps the gauges below from being registered twice.
     */
    @Override
    public synchronized void initialize(final Options theOptions) throws DrasatorException {
        if (!mInitialized) {
            mInitialized = true;
            start(theOptions);
            Kernels.printWelcomeMessage(mLicense.getInfo());

            mMetrics.register(MetricsNaming.Kernel.numDatabases(), (Gauge<Integer>) () -> mSystemInfo.list().size());
            mMetrics.register(MetricsNaming.Kernel.numUsers(), (Gauge<Integer>) () -> getUserCountMetric());
        }
    }

    /**
     * Counts users other than "*". Returns -1 if the security manager cannot list them.
     */
    private Integer getUserCountMetric() {
        try {
            return (int) mInsecureSecurityManager.users().stream()
                    .filter(u -> !u.name().equals("*"))
                    .count();
        } catch (SecurityManagerException e) {
            LOGGER.info("Unable to get user count metric", e);
            return -1;
        }
    }

    @Override
    public org.apache.shiro.mgt.SecurityManager getSecurityManager() {
        return mSecurityManager;
    }

    @Override
    public File getHome() {
        return mHome;
    }

    /**
     * Exits the process with status 1 in one case only. The support end date has passed, the
     * license version is a version expression rather than a single number, and the last version
     * run differs from the running one. A DrasatorException is swallowed, and then the expiration
     * job is not scheduled.
     */
    private static void validateMaintenanceWindow(SystemInfo theSystemInfo, DrasatorLicense theLicense, Scheduler theScheduler) {
        License aInfo = theLicense.getInfo();

        try {
            String aLastVersionRun = theSystemInfo.getLastVersionRun();

            // Computed before the null substitution, so a home with no recorded version still gets
            // one written.
            boolean aSetVersionInfo = !"11.1.0".equals(aLastVersionRun);

            if (aLastVersionRun == null) {
                aLastVersionRun = "11.1.0";
            }

            if (aInfo.getSupportEndDate() != null && aInfo.getSupportEndDate().before(new Date())) {
                if (VersionValidator.isValidVersionExpression(aInfo.getVersion()) && !VersionValidator.isValidVersionNumber(aInfo.getVersion())
                    && !"11.1.0".equals(aLastVersionRun)) {
                    System.out.println(Strings.repeat("*", 60));
                    System.out.println("The maintenance & support term associated with this license has expired.");
                    System.out.println("This key can no longer be used for automatic upgrade to the latest maintenance release.");
                    System.out.println("Please visit http://www.vendor.example or contact the support team for information on how to renew M&S.");
                    System.out.println(Strings.repeat("*", 60));
                    System.exit(1);
                }
            }
            else {
                // The version is recorded only while support is current. An expired license never
                // updates it.
                if (aSetVersionInfo) {
                    theSystemInfo.setLastVersionRun("11.1.0");
                }
            }

            scheduleExpirationJob(theScheduler, theLicense);
        }
        catch (DrasatorException e) {
            // ignore
        }
    }
}
