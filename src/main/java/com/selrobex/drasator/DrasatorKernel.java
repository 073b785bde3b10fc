/*
 * Implements the server kernel, a singleton that owns the catalog of databases, opens them at
 * start-up, hands out permission-checked connections, and runs create, rename, drop, backup,
 * restore, verify, repair, migrate and online/offline operations. The injected constructor takes
 * the home-directory lock and builds the secured wrappers, metrics and memory context. initialize
 * then runs start once, which loads each catalogued database into the shared name-keyed cache and
 * sets the ready flag that many public methods check first. Operations report success, and failed
 * security checks, to the kernel event notifier. Inner classes add per-user checks or events to
 * connections, queries, security, stored queries, stored functions, and the process and query
 * managers, and two Quartz jobs handle license shutdown and delayed re-onlining.
 */
package com.selrobex.drasator;
import com.clarkparsia.license.License;
import com.clarkparsia.license.VersionValidator;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reporter;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.inject.OptionalConstructorParam;
import com.selrobex.common.io.Files2;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.query.PathQueryResult;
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
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamFactory;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.drasator.action.CreateDatabaseKernelAction;
import com.selrobex.drasator.action.KernelActionContext;
import com.selrobex.drasator.action.KernelSecurityContext;
import com.selrobex.drasator.action.RestoreDatabaseKernelAction;
import com.selrobex.memory.MemoryManagement;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.memoryblock.MemoryPoolMonitor;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.api.NativeMemoryMonitor;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableState;
import com.selrobex.drasator.db.ConnectableStates;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseArchetypes;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DatabasePermissions;
import com.selrobex.drasator.db.DelegatingDatabaseConnection;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.index.io.DefaultIndexBackup;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.IndexVerifyResult;
import com.selrobex.drasator.index.io.MigrationSource;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.logging.KernelEventLog;
import com.selrobex.drasator.logging.LogOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyChange;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.parser.QueryParseException;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessListener;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.process.impl.KernelProcessManagerImpl;
import com.selrobex.drasator.query.DelegatingReadQuery;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.NamedGraphSecurityManager;
import com.selrobex.drasator.security.PasswordPolicyEnforcer;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.PasswordData;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.SecurityLicenseLimit;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SensitiveProperty;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.User;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.security.shiro.DisabledSecurityRealm;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.FunctionNotFoundException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.MemberIdFile;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackup;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupInfo;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupSink;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackup;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupInfo;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupSink;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupSink;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.selrobex.drasator.util.report.LogRetriever;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.TrigParserWithRules;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.query.UnknownQuery;
import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.RocksBackUp;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import org.apache.logging.log4j.io.IoBuilder;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.CachingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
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
import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.ForwardingObject;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.eventbus.Subscribe;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;
import com.amazonaws.services.s3.model.ObjectMetadata;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>The core of Drasator.  Provides the management of and access to databases.  Provides persistence capabilities.
 * Enables the ability to interact with the system.</p>
 * <p>
 * Implementation of the {@link Kernel} interface for Drasator.
 * <p>
 * A {@link Kernel} which calls out to a concrete {@link SecurityManager} implementation to enforce authorization checks.
 * <p>
 * Implementation of {@link Kernel}.
 */
@Singleton
public final class DrasatorKernel implements Kernel {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);
    /**
     * License-data keys read once in the constructor. The count and connection limits are declared
     * without a default value and read with getData, while the two backup flags carry defaults of
     * true and false and are read with getDataOrDefault.
     */
    private static final InfoProperty<Integer> DATABASE_LIMIT = DrasatorLicense.property("database.count.limit", Integer.class);
    private static final InfoProperty<Integer> CONNECTION_LIMIT = DrasatorLicense.property("database.connection.limit", Integer.class);
    private static final InfoProperty<Boolean> BACKUPS_ALLOWED = DrasatorLicense.property("backups.allowed", true);
    private static final InfoProperty<Boolean> S3BACKUPS_ALLOWED = DrasatorLicense.property("server.s3.backups.allowed", false);

    /**
     * set of meta properties that aren't secure
     * <p>
     * Built once at class load from every known property, excluding those marked secure.
     */
    private static final Set<MetaProperty<?>> NONSECURE_OPTIONS = StreamSupport.stream(MetaProperties.allProperties().spliterator(), false)
        .filter(Predicates.not(MetaProperty::isSecure))
        .collect(Collectors.toUnmodifiableSet());

    /**
     * Interface to manage the system information about the attributes of the databases, the users, and permissions.
     */
    private final SystemInfo mSystemInfo;

    /**
     * Concurrent map for opened databases, shared across threads.
     * <p>
     * Map which stores the current {@link Database}s by name
     * <p>
     * This field is only for caching the database instances loaded by the kernel
     * <p>
     * Concurrent map, so lookups and removals from several threads need no outside lock.
     * <p>
     * Cache of the databases.
     * <p>
     * Open databases keyed by exact name. Readers and writers may run concurrently.
     * <p>
     * Hold the opened databases, simply cache.
     */
    private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

    /**
     * The factory used to create the databases
     * <p>
     * Factory to create databases
     */
    private final DatabaseFactory mDatabaseFactory;

    /**
     * Quartz scheduler used for the license shutdown job, the delayed online job after a hard
     * offline, and by the query manager; stopScheduler shuts it down without waiting for running
     * jobs.
     */
    private final Scheduler mScheduler;

    /**
     * Inter-process lock on the home directory, held for the kernel's whole life and released in
     * shutdown, or in the constructor's catch block when construction fails.
     */
    private final KernelLock mSystemLock;

    /**
     * The index bulk loader factory used when creating databases
     */
    private final IndexBulkLoaderFactory mBulkLoaderFactory;

    /**
     * Compared in assertDbCountLimit with the number of catalog entries whose type is "user", and
     * handed to kernel actions through the action context.
     */
    private final int mDatabaseCountLimit;
    /**
     * Checked at the start of backup and backupAll; a false value rejects the request with a
     * license exception before the permission checks.
     */
    private final boolean mBackupsAllowed;
    /**
     * Consulted only in backupAll, and only when the configured backup location has the S3 scheme.
     */
    private final boolean mS3BackupsAllowed;
    /**
     * Per-database cap on open connections, checked only when getConnection is called without a
     * transaction id.
     */
    private final int mOpenConnectionLimit;

    /**
     * Built from this kernel during construction, set as an option on each database as it is
     * registered, and exposed to kernel actions.
     */
    private final TripleCountLimit mTriplLimit;

    /**
     * Absolute path of the data subdirectory of the home, passed to server-wide backups as their
     * data-directory option.
     */
    private final String mDataDir;

    /**
     * Permission-checking facade over the catalog's stored queries. Its delegate is read from
     * mSystemInfo in a field initializer, so it must be built after that field is assigned.
     */
    private final SecureStoredQueries mStoredQueries;

    /**
     * Stored functions parsed and indexed in memory when the facade is built, backed by the
     * catalog's stored functions. Its registry view is placed on every connection context and is
     * the kernel's function registry.
     */
    private final SecureStoredFunctions mStoredFunctions;

    private final ServiceRegistry mServiceRegistry;

    /**
     * holds a reference to the underlying database storage engine
     * <p>
     * Native storage kernel
     */
    private final NativeStorageKernel mStorageKernel;

    /**
     * Handle for handling the event notifiers for the kernel.
     */
    private final KernelEventNotifier mEventNotifier;

    /**
     * The audit and slow query logs the settings turn on, listening to the kernel's events
     */
    private final List<KernelEventLog> mEventLogs;

    /**
     * Query manager wrapped so that callers who are not super users see and kill only their own
     * queries. Every KernelDbConnection registers its queries here for monitoring.
     */
    private final SecuredQueryManager mQueryManager;

    /**
     * Manager for running processes
     */
    private final SecuredProcessManager mProcessManager;

    /**
     * User configuration for the database.
     */
    private final DrasatorConfiguration mConfiguration;

    /**
     * Event-firing wrapper around the injected security manager. It is returned as the permission,
     * role and user manager, and it also answers the kernel's own super-user and
     * effective-permission lookups, so those fire events too.
     */
    private final DrasatorSecurityManager mSecuredSecurityManager;

    /**
     * Manages all cancellations.
     */
    private final CancellationManager mCancellationManager;

    /**
     * Transaction coordinator for MVCC
     */
    private final TransactionOracle mTransactionOracle;

    /**
     * Security manager used without the event wrapper, for internal reads and writes: the
     * user-count gauge, the root user in disabled-security mode, permission renames and permission
     * backups.
     */
    private final SystemSecurityManager mInsecureSecurityManager;

    /**
     * Home directory for the Drasator server.
     */
    private final File mHome;

    /**
     * Answers per-graph access questions for the graph filter installed on connections when named
     * graph security is on.
     */
    private final NamedGraphSecurityManager mNamedGraphSecurity;

    /**
     * Server options replaced by setServerOptions; starts empty and is read in getConnection for
     * the security-disabled flag.
     */
    private Options mOptions = Options.empty();

    /**
     * The security manager used to determine access control.
     */
    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

    /**
     * Kernel id injected by name; used in log lines and exposed to kernel actions through the
     * action context.
     */
    private final String mId;

    /**
     * Member id read from the home directory's member id file during construction.
     */
    private final String mBackupMemberId;

    /**
     * The license used by this server.
     */
    private final DrasatorLicense mLicense;

    /**
     * Fixed key of the license shutdown job, so a firing job can delete its own schedule before
     * scheduling again from a reloaded license file.
     */
    private static final JobKey mShutdownJobKey = new JobKey("job:shutdown", "shutdown");

    /**
     * Indicates that the kernel has been initialized; i.e., the #initialize() method has at least *started* to be executed.
     */
    private boolean mInitialized = false;

    /**
     * True if local databases are ready to start
     * <p>
     * Indicates that the kernel has been completely initialized and is ready to server requests; i.e., has finished executing the #initialize() method.
     */
    private boolean mReady = false;

    /**
     * When databases are being replicated, this is the kernel this is installed as the notify listener for the cluster
     */
    private Kernel mReplicatedKernel = null;

    /**
     * Upgrade hook handed to the catalog during construction. It collects per-database metadata
     * changes that start applies through upgradeIndexMetadata, after which the field is set to
     * null.
     */
    private MetadataUpgrade mMetadataUpgrade;

    /**
     * Memory context for native memory management
     * <p>
     * An optional context of managed memory buffers, if it was enabled when the kernel was opened.
     */
    private final MemoryContext mMemoryContext;

    /**
     * Kernel metrics, empty if metrics are disabled
     */
    private final MetricSet mKernelMetrics;

    /**
     * Central registry for metrics
     */
    private final MetricRegistry mMetrics;

    /**
     * Optional reporter for metrics
     */
    private final Reporter mReporter;

    /**
     * Functionality for constructing updating/deleting indices
     */
    private final IndexIO mIndexIO;

    /**
     * Native memory monitor, created and started only inside the metrics branch of the
     * constructor; null otherwise, which stopMemoryMonitor checks before stopping it.
     */
    private NativeMemoryMonitor mLinuxMemoryMonitor = null;

    private final ApiTokenManager mApiTokenManager;

    private final PasswordPolicyEnforcer mPasswordPolicyEnforcer;

    /**
     * Entry names a single-database backup writes into its sink, the catalog options and the
     * permissions as N-Triples. backup and backupDbPermissions use the same names as literals.
     */
    public static final String BACKUP_CATALOG_INFO = "options.bk";

    public static final String BACKUP_PERMISSIONS = "permissions.bk";

	/**
	 * Set once by shutdown through compareAndSet, so the shutdown sequence runs a single time.
	 * Once set, login refuses new logins and finishConnection also closes connections that are
	 * bound to a transaction.
	 */
	private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    /**
     * Injected constructor. It takes or verifies the home-directory lock, then wires every
     * collaborator. The order inside the try matters because later steps read fields set earlier,
     * and any failure there releases the lock before rethrowing.
     */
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
        // The cancellation manager comes from the injected process manager before that manager is
        // wrapped in SecuredProcessManager.
        mCancellationManager = theProcessManager.getCancellationManager();
        mTransactionOracle = theTransactionOracle;
        mApiTokenManager = theApiTokenManager;
        mPasswordPolicyEnforcer = thePasswordPolicyEnforcer;

        // keep a reference of the system lock object for releasing in case of errors
        if (theSystemLock.isPresent()) {
            // A caller-supplied lock must already be held; the state check below turns a lock that
            // was not obtained into an IllegalStateException before any other setup.
            mSystemLock = theSystemLock.get();

            // as of now we don't expect any callers who pass in a lock to not have the lock
            // already
            Preconditions.checkState(mSystemLock.isLocked(), "Lock has not been obtained");
        }
        else {
            // lock the directory and check for an existing kernel running
            mSystemLock = InterProcessLocks.forKernel(theSystemDir);

            try {
                // tryLock is expected to fail when another kernel holds this home; any exception
                // becomes a DrasatorException and construction stops here.
                mSystemLock.tryLock();
            } catch (Exception e) {
                throw new DrasatorException(e);
            }
        }

        // From here on every failure, checked or unchecked, goes through the catch at the end,
        // which unlocks the home before rethrowing.
        try {
            mHome = theSystemDir;
            mDataDir = new File(mHome, "data").getAbsolutePath();
            mId = theId;

            // The home directory is validated before anything below reads files from it.
            Environment.checkHome(mHome);

            // member id of this home, needed by backup
            mBackupMemberId = MemberIdFile.getMemberId(mHome);

            mConfiguration = theConfiguration;
            // The upgrade hook must exist before init, because init receives it and may use it to
            // rewrite older catalog metadata, queueing changes that start persists later.
            mMetadataUpgrade = new MetadataUpgrade(mConfiguration);
            mSystemInfo = theInfo;
            mSystemInfo.init(mMetadataUpgrade);
            // Runs before the license limits are read. It can end the process, and on every path
            // that does not end the process it schedules the license shutdown job.
            validateMaintenanceWindow(theInfo, theLicense, theScheduler);
            mDatabaseCountLimit = theLicense.getData(DATABASE_LIMIT);
            mOpenConnectionLimit = theLicense.getData(CONNECTION_LIMIT);
            mBackupsAllowed = theLicense.getDataOrDefault(BACKUPS_ALLOWED);
            mS3BackupsAllowed = theLicense.getDataOrDefault(S3BACKUPS_ALLOWED);
            // The injected event bus is cast to the notifier type, so it must be a
            // KernelEventNotifier for construction to succeed.
            mEventNotifier = (KernelEventNotifier) theKernelEventNotifier;
            // The audit and query logs chosen by the configuration are opened under the home and
            // subscribed straight away, so events from the rest of start-up already reach them.
            mEventLogs = KernelEventLog.open(mHome.toPath(), mConfiguration);
            mEventLogs.forEach(mEventNotifier::registerListener);
            mBulkLoaderFactory = theBulkLoaderFactory;
            mDatabaseFactory = theDbFactory;
            mScheduler = theScheduler;
            // The wrapper filters by the authenticated user and calls isSuperUser, which reads
            // mSecuredSecurityManager, assigned a few statements below; the predicate is only
            // evaluated when the wrapper is used, not here.
            mProcessManager = new SecuredProcessManager(theProcessManager, this::isSuperUser);
            // The concrete query manager needs the process manager implementation, so the injected
            // manager is cast to KernelProcessManagerImpl; the manager also gets the scheduler,
            // notifier and metric registry.
            mQueryManager = new SecuredQueryManager(KernelQueryManagerImpl.builder((KernelProcessManagerImpl) theProcessManager)
                                                                          .scheduler(mScheduler)
                                                                          .eventNotifier(mEventNotifier)
                                                                          .metrics(theRegistry)
                                                                          .build(),
                                                    this::isSuperUser);
            // Calls made through the kernel's permission, role and user managers go through this
            // wrapper and fire success or failure events.
            mSecuredSecurityManager = new NotifyingSecurityManager(theSystemSecurityManager, mEventNotifier);
            mInsecureSecurityManager = theNonSecuredSecurityManager;
            mSecurityManager = theSecurityManager;
            mNamedGraphSecurity = theNamedGraphSecurityManager;
            // disableSecurity needs mSecurityManager and mInsecureSecurityManager, so it comes
            // after both are assigned; a null setting does not compare equal to TRUE and leaves
            // security on.
            if (mConfiguration.get(ServerOptions.SECURITY_DISABLED) == Boolean.TRUE) {
                disableSecurity();
            }
            mLicense = theLicense;
            // The triple limit is built from this partly constructed kernel, after mLicense is
            // assigned.
            mTriplLimit = KernelTripleLimit.create(this);
            // Both facades read mSystemInfo while they are built, so they must follow its
            // assignment; building the functions facade also parses every stored function
            // definition now.
            mStoredQueries = new SecureStoredQueries();
            mStoredFunctions = new SecureStoredFunctions();
            // Null when memory management is left to the JVM; getConnection,
            // handleUnknownDatabaseDirectories and disposeMemoryContext each check for that.
            mMemoryContext = initMemoryContext(theConfiguration, mHome);
            // Registers this kernel with the shutdown registry; notifyListenersOnShutdown
            // unregisters it again.
            KernelShutdown.register(this);
            mMetrics = theRegistry;
            mIndexIO = theIndexIO;
            // The archetypes setting is resolved against the home, so a relative value lands
            // inside it and an absolute value is used as is.
            DatabaseArchetypes.setDirectory(theSystemDir.toPath().resolve(mConfiguration.get(DrasatorConfiguration.ARCHETYPES_DIR)));

            // Kernel metrics are registered only when metrics are on and the registry does not yet
            // contain a metric named dbms.version. Otherwise the else branch leaves no reporter
            // and an empty metric set.
            if (theConfiguration.get(Metrics.METRICS_ENABLED)
                    && !mMetrics.getNames().contains("dbms.version")) {
                Reporter aReporter = null;
                mKernelMetrics = KernelMetrics.builder(mMemoryContext)
                                                  .kernel(this)
                                                  .license(mLicense)
                                                  .nativeStorage(mStorageKernel)
                                                  .build();
                mMetrics.registerAll(mKernelMetrics);
                // A reporter is created only when the configured reporter differs from the
                // default. Its JMX environment gets an authenticator backed by this kernel.
                if (!Metrics.METRICS_REPORTER.getDefaultValue().equals(theConfiguration.get(Metrics.METRICS_REPORTER))) {

                    aReporter = Metrics.reporter(mMetrics,
                                         theConfiguration
                                            .asOptions()
                                            .set(Metrics.METRICS_JMX_ENVIRONMENT,
                                                 ImmutableMap.of("jmx.remote.authenticator",
                                                                 new DrasatorJmxAuthenticator(this))));
                }
                mReporter = aReporter;
                // The memory monitor lives in the metrics branch: without metrics no monitor is
                // created, and its gauges go into the same registry.
                mLinuxMemoryMonitor = new NativeMemoryMonitor(mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_INTERVAL),
                                                              mConfiguration.get(DrasatorConfiguration.MEMORY_MONITOR_REPORT_THRESHOLD));
                mLinuxMemoryMonitor.registerMetrics(mMetrics);
                mLinuxMemoryMonitor.start();
            }
            else {
                mReporter = null;
                // An empty metric set, so the metric-removal step in shutdown has nothing to
                // remove.
                mKernelMetrics = ImmutableMap::of;
            }

            // Optional modules are installed last, on the fully wired kernel; when the parameter
            // is absent the empty set installs nothing.
            theModules
                .or(Collections.emptySet())
                .forEach(m -> m.install(this));
        }
        catch (Throwable t) {
            // make sure we always unlock in case of error
            mSystemLock.unlock();
            // Unchecked throwables are rethrown as they are; anything checked that remains is
            // wrapped by propagate into a RuntimeException.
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

    /**
     * Builds the managed-memory context from configuration, or returns null when JVM memory
     * management is chosen. Sizes are readable memory strings. An unparsable pool size falls back
     * to its default with a warning, while a block size out of range, or both pools above zero
     * with Unsafe available, fails with IllegalArgumentException.
     */
    private static MemoryContext initMemoryContext(DrasatorConfiguration theServerConfig, File theHome) {
        MemoryManagement aMgmt = theServerConfig.get(DrasatorConfiguration.MEMORY_MANAGEMENT);
        if (aMgmt == MemoryManagement.JVM) {
            LOGGER.info("Drasator's native memory management is disabled, JVM will manage memory");
            return null;
        }

        // The spilling directory is created only when managed memory is on; disposeMemoryContext
        // deletes it at shutdown.
        Path aSpillingDir = Environment.createSpillingDir(theServerConfig.get(DrasatorConfiguration.SPILLING_DIR),
                                                          theHome.toPath());
        // The heap pool defaults to zero and the native pool to the query-block share of the
        // configured native memory, so with no settings only the native pool is sized.
        long aHeapPoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_HEAP_POOL, () -> 0L);
        long aNativePoolSize = readMemorySize(theServerConfig, DrasatorConfiguration.MANAGED_NATIVE_POOL,
                                              () -> theServerConfig.getMemoryConfiguration().getMemory(MemoryConfiguration.NativeComponent.QUERY_MEM_BLOCKS));
        // The block size defaults to 32768 bytes and must lie between 64 bytes and 512 MB
        // inclusive.
        long blockSize = readMemorySize(theServerConfig, MemoryOptions.BLOCK_SIZE, () -> 32768L);
        if (blockSize < 64 || blockSize > 536870912L) {
            throw new IllegalArgumentException("Block size should not be smaller than 64 bytes or larger than 512MB");
        }

        if (!UnsafeUtil.UNSAFE_AVAILABLE) {
            LOGGER.info("Unsafe is not available, will use heap memory for memory management.");
        }

        // Both pools above zero is accepted only when Unsafe is missing; with Unsafe available at
        // most one of them may be above zero.
        if (aHeapPoolSize > 0 && aNativePoolSize > 0 && UnsafeUtil.UNSAFE_AVAILABLE) {
            throw new IllegalArgumentException("Set either '" + DrasatorConfiguration.MANAGED_HEAP_POOL.getName() + "' or '" + DrasatorConfiguration.MANAGED_NATIVE_POOL.getName() + "' to a value >0");
        }

        // These two sizes are parsed directly, without the default fallback that readMemorySize
        // gives the pool sizes.
        long aMaxSpillingFileLength = Memory.fromReadable(theServerConfig.get(DrasatorConfiguration.SPILLING_MAX_FILE_LENGTH));
        // The block count passed at the end is 256 KB divided by the block size: the 32768-byte
        // default gives 8, 4096 gives 64, and a block larger than 256 KB gives 0 after integer
        // division.
        long aSpillingSyncChunkSize = Memory.fromReadable(theServerConfig.get(DrasatorConfiguration.SPILLING_SYNC_CHUNK_SIZE));

        // number of blocks that fit in 256KB
        return new MemoryContext(MemoryPoolMonitor.create(aHeapPoolSize, aNativePoolSize), (int) blockSize, theServerConfig.get(MemoryOptions.ALLOCATE_IMMEDIATELY),
                                 aSpillingDir.toFile(), aMaxSpillingFileLength, aSpillingSyncChunkSize,(int) (256 * 1024 / blockSize), theServerConfig.get(MemoryOptions.FAIL_OOM_DURING_INIT));
    }

    /**
     * Returns the property as a byte count. A null setting yields the default, and so does a value
     * Memory.fromReadable rejects, with a warning naming both. The default is a supplier so that a
     * costly default, such as the native-pool share, is computed only when used.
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
     * Switches the Shiro security manager to a single disabled-security realm after making sure a
     * root user exists. It requires a RealmSecurityManager; a failure to add the user is only
     * logged, and the realm swap happens anyway.
     */
    private void disableSecurity() {
        Preconditions.checkState(mSecurityManager instanceof RealmSecurityManager,
                   "Expecting a RealmSecurityManager but got %s", mSecurityManager);


        try {
            // The root user is checked and added through the unwrapped manager, so no
            // user-management event fires during construction.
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

    /**
     * Calls the no-argument initialize first, then replaces the options; the old and new values
     * appear only in debug logs.
     */
    @Override
    public void setServerOptions(final Options theOptions) throws DrasatorException {
        initialize();

        if (mOptions != null) {
            LOGGER.debug("Setting new server options for kernel");
            LOGGER.debug("Existing options are {}", mOptions);
            LOGGER.debug("New options are {}", theOptions);
        }

        mOptions = theOptions;
    }

    /**
     * Returns a copy, so callers cannot change the kernel's options through the result.
     */
    @Override
    public Options getServerOptions() {
        if (mOptions == null) {
            return Options.empty();
        }
        return mOptions.copy();
    }

    /**
     * Requires write on the DBMS admin resource named set-property. The configuration is updated
     * before the event fires, and the event carries the property name and value.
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
     * Synchronized and guarded by mInitialized, so only the first call runs start. The flag is set
     * before start, so a start that fails is not retried by later calls, and assertReady keeps
     * reporting that the kernel is initializing.
     */
    @Override
    public synchronized void initialize(final Options theOptions) throws DrasatorException {
        if (!mInitialized) {
            mInitialized = true;
            start(theOptions);
            Kernels.printWelcomeMessage(mLicense.getInfo());

            // The gauges are registered after start. The database gauge counts catalog entries,
            // not opened databases, and both are evaluated on each read.
            mMetrics.register(MetricsNaming.Kernel.numDatabases(), (Gauge<Integer>) () -> mSystemInfo.list().size());
            mMetrics.register(MetricsNaming.Kernel.numUsers(), (Gauge<Integer>) () -> getUserCountMetric());
        }
    }

    /**
     * Counts every user except the wildcard "*" entry; -1 signals that the user list could not be
     * read.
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

            // aSetVersionInfo is computed before the null default below, so a catalog with no
            // recorded version is updated as well.
            boolean aSetVersionInfo = !"11.1.0".equals(aLastVersionRun);

            if (aLastVersionRun == null) {
                aLastVersionRun = "11.1.0";
            }

            // When support has ended but the exit condition does not hold, execution falls through
            // to scheduling without updating the recorded version.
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
                // The running version is recorded only while support is current, and only when it
                // differs from the stored value.
                if (aSetVersionInfo) {
                    theSystemInfo.setLastVersionRun("11.1.0");
                }
            }

            // Reached on every path that does not end the process, including after an expired
            // support term.
            scheduleExpirationJob(theScheduler, theLicense);
        }
        catch (DrasatorException e) {
            // ignore
        }
    }

	/**
	 * Schedules a job that shuts the server down once the license has expired, after a grace period of at most seven days.
	 */
	private static void scheduleExpirationJob(final Scheduler theScheduler, final DrasatorLicense theLicense) throws DrasatorException {
		// A license with no expiration date gets no job at all.
		if (theLicense.getInfo().getExpirationDate() != null) {
			long sevenDays = TimeUnit.DAYS.toMillis(7L);
			// The grace period comes from the expiration.grace.period system property in
			// milliseconds, defaulting to and capped at seven days: 86400000 gives one day, while
			// thirty days is cut back to seven.
			long aGracePeriod = Math.min(SystemUtil.getPropertyAsLong("expiration.grace.period", sevenDays), sevenDays);
			long aExecutionTime = theLicense.getInfo().getExpirationDate().getTime() + aGracePeriod;

			// The job data keeps the license file, so the job can reload the license when it fires
			// and act on a renewed one.
			JobDetail aJob = JobBuilder.newJob(ShutdownJob.class).withIdentity(mShutdownJobKey).build();
			aJob.getJobDataMap().put("file", theLicense.getFile());

			// The trigger name embeds the firing time, so a reschedule for a new expiration gets a
			// distinct trigger name.
			Trigger aJobTrigger = TriggerBuilder.newTrigger()
			                                    .withIdentity(String.format("trigger:shutdown:%d", Long.valueOf(aExecutionTime)), "shutdown")
			                                    .startAt(new Date(aExecutionTime))
			                                    .forJob(aJob)
			                                    .build();

			try {
				// Quartz rejects a job whose key already exists, which is why ShutdownJob deletes
				// its own job before it reschedules.
				theScheduler.scheduleJob(aJob, aJobTrigger);
			}
			catch (SchedulerException e) {
				throw new DrasatorException(e);
			}
		}
	}

	/**
	 * Quartz job fired at license expiration plus the grace period. With a license file in its
	 * data it deletes its own job, rereads the file and schedules again from it, then ends the
	 * process only if the reread license is still expired. The exit code is 1 unless the data
	 * holds a parsable "code" entry.
	 */
	public static final class ShutdownJob implements Job {
		@Override
		public void execute(final JobExecutionContext theJobExecutionContext) throws JobExecutionException {
			File aFile = (File) theJobExecutionContext.getMergedJobDataMap().get("file");

			DrasatorLicense aLicense = null;
			if (aFile != null) {
				try {
					// The job is deleted first so the reload can schedule a new job under the same
					// key.
					theJobExecutionContext.getScheduler().deleteJob(mShutdownJobKey);
					aLicense = new DrasatorLicense(aFile);
					scheduleExpirationJob(theJobExecutionContext.getScheduler(), aLicense);
				}
				catch (Exception e) {
					// A missing or unreadable license file aborts the job without ending the
					// process.
					throw new JobExecutionException(e);
				}
			}

			// An absent or unparsable code keeps exit code 1.
			int aExitCode = 1;
			if (theJobExecutionContext.getMergedJobDataMap().containsKey("code")) {
				try {
					aExitCode = Integer.parseInt(theJobExecutionContext.getMergedJobDataMap().getString("code"));
				}
				catch (NumberFormatException e) {
				}
			}

			// A reloaded license without an expiration date yields null, and the process keeps
			// running.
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

	/**
	 * The permission, role and user managers are the same event-firing wrapper, so all three paths
	 * fire the same events.
	 */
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

	/**
	 * The registry view resolves stored functions first and built-in functions second.
	 */
	@Override
	public FunctionRegistry getFunctionRegistry() {
		return mStoredFunctions.asFunctionRegistry();
	}

	/**
	 * Authenticates a token through Shiro and binds the resulting subject to the calling thread.
	 * Each failure kind fires an authentication failure event and becomes a
	 * DrasatorAuthenticationException with a matching message.
	 */
	@Override
	public Subject login(final String theIP, AuthenticationToken theAuthToken) throws DrasatorAuthenticationException {
		// Checked before anything else, so no thread binding changes once shutdown has begun.
		Preconditions.checkState(!mIsShutdown.get(), "Kernel is shutting down");

		// clear any subject bound to this thread
		logout(ThreadContext.getSubject());

		// bind the security manager to this thread so the shiro context is correct
		ThreadContext.bind(mSecurityManager);

		// The username is the token principal as a string; a null principal fails with an event
		// before Shiro is consulted.
		Object aPrincipal = theAuthToken.getPrincipal();
		String aUser = aPrincipal == null ? null : aPrincipal.toString();
		if (aUser == null) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, "No username provided");
			throw new DrasatorAuthenticationException("Username not contained in connection properties");
		}

		// A fresh subject is built against the kernel's security manager, carrying the client
		// address as its host.
		Subject aSubject = new Subject.Builder(mSecurityManager).host(theIP).buildSubject();

		// UnknownAccountException and IncorrectCredentialsException are subclasses of
		// AuthenticationException, so they are caught first to give their specific messages.
		try {
			aSubject.login(theAuthToken);
		}
		catch (UnknownAccountException e) {
			fireAccessFailed(KernelEventType.Authentication, aUser, theIP, null, e);

			throw new DrasatorAuthenticationException(String.format("Authentication failed because account '%s' is unknown", aUser), e);
		}
		catch (IncorrectCredentialsException e) {
			// For wrong credentials the event reason is a fixed text rather than the exception
			// message.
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

		// A login that returns without the subject being authenticated is treated as an illegal
		// state, not as an authentication failure.
		Preconditions.checkState(aSubject.isAuthenticated(), "Subject login completed but still not authenticated");

		// For username/password tokens the password is kept in the session as a String under
		// PASSWORD_SESSION_KEY; a null password stores nothing.
		if (theAuthToken instanceof UsernamePasswordToken) {
			char[] aPassword = ((UsernamePasswordToken) theAuthToken).getPassword();
			if (aPassword != null) {
				aSubject.getSession()
					.setAttribute("PASSWORD_SESSION_KEY", new String(aPassword));
			}
		}

		// The success event is fired after binding, with user and address but no database name.
		KernelEvent<?> aEvent = KernelEvent.builder(KernelEventType.Authentication).user(aUser).ip(theIP).create();

		mEventNotifier.notifyListeners(aEvent);

		return aSubject;
	}

	/**
	 * Logs out the thread's subject if it is authenticated, then removes every Shiro thread
	 * binding, including the security manager.
	 */
	@Override
	public void logout() {
		logout(ThreadContext.getSubject());
		ThreadContext.remove();
	}

	/**
	 * Accepts null; a subject that is not authenticated is left alone.
	 */
	public void logout(Subject theSubject) {
		if (theSubject != null && theSubject.isAuthenticated()) {
			theSubject.logout();
		}
	}

	/**
	 * Checks that the caller is authenticated and may read or write the database, and returns the
	 * database's non-secure options. Parser options are copied in their parser form and every
	 * other option under its own name. Any failure fires an authentication failure event with the
	 * caller's name and address before it is rethrown.
	 */
	@Override
	public Options authenticate(final String theDb, boolean theReasoningFlag) throws DrasatorException {
		assertReady();

		Preconditions.checkNotNull(theDb, "Must specify the database name");

		Options aMeta = Options.create();

		try {
			Kernels.assertAuthenticated();

			Metadata dbMeta = getAllNonSecureOptions(theDb);

			DatabaseOptions.copyParserOptions(dbMeta, aMeta);

			// Parser options are skipped here because copyParserOptions has already placed them.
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

	/**
	 * Builds a failure-flagged event whose value is the given reason; user, address and database
	 * may each be null.
	 */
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

	/**
	 * Same as the String form, with the reason text derived from the throwable.
	 */
	private void fireAccessFailed(KernelEventType theType,
	                              String theUser,
	                              String theIP,
	                              String theDb,
	                              Throwable theCause) {
		String aDesc = Kernels.throwableToMessage(theCause);

		fireAccessFailed(theType, theUser, theIP, theDb, aDesc);
	}

	/**
	 * Closes the connection when it has no transaction or the kernel is shutting down, and always
	 * logs the subject out. A connection bound to a transaction otherwise stays open for later
	 * use.
	 */
	private void finishConnection(final UUID theTxId,
	                              final DatabaseConnection theConn,
	                              final Subject theSubject) throws DrasatorException {
		if (theConn != null && (theTxId == null || mIsShutdown.get())) {
			theConn.close();
		}

		logout(theSubject);
	}

	/**
	 * Opens a connection for the authenticated caller. It requires the database to be online,
	 * builds a context from the caller's options plus the memory context, function registry, graph
	 * filter and sensitive-property set, checks permission, applies the license connection limit
	 * for opens without a transaction, and wraps the result in KernelDbConnection and, if enabled,
	 * NotifyingDatabaseConnection. On any failure the subject is logged out.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public DatabaseConnection getConnection(final String theDb, final Options theOptions) throws DrasatorException {
		assertReady();

        final Subject aSubject = Kernels.assertAuthenticated();

		// A transaction id in the options marks a connection that joins that transaction; it
		// decides below whether the license limit applies.
		final UUID theTxId = theOptions.get(ConnectionContext.TX);

		final boolean theMustHaveReadPerms = theOptions.is(ConnectionContext.MUST_HAVE_READ_PERMISSION);

		try {

			final Database aDb = assertOnline(theDb);

			// Both timeouts come from the database options, falling back to the server
			// configuration when the database sets none.
			final Duration aQueryTimeout = getOptions(theDb).get(DatabaseOptions.QUERY_TIMEOUT, mConfiguration);
			final Duration aUpdateQueryTimeout = getOptions(theDb).get(DatabaseOptions.QUERY_UPDATE_TIMEOUT, mConfiguration);

			ConnectionContext.ConnectableContextBuilder aContextBuilder = ConnectionContext.builder();

			// Every caller option is copied into the context unchanged before the kernel adds its
			// own entries.
			for (Option aOption : theOptions) {
				aContextBuilder.put(aOption, theOptions.get(aOption));
			}

			if (mMemoryContext != null) {
				aContextBuilder.put("memory.cxt", mMemoryContext);
			}

			// add the function registry to the context
			aContextBuilder.put(FunctionRegistry.class, getStoredFunctions().asFunctionRegistry());

			String aAuthUser = ShiroUtils.getAuthenticatedUsername();

			// A database-level named graph security setting overrides the server-wide one, and
			// either way it is off when the server options disable security.
			boolean aNGSecEnabled;
			if (aDb.getOptions().contains(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED)) {
				aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) && aDb.getOptions().is(SecurityOptions.NAMED_GRAPH_SECURITY_ENABLED);
			}
			else {
				aNGSecEnabled = !mOptions.get(ServerOptions.SECURITY_DISABLED) && mConfiguration.get(SecurityOptions.NAMED_GRAPH_SECURITY);
			}

			if (aNGSecEnabled) {
				// The filter is fixed to the authenticated user and this database when the
				// connection is opened.
				GraphFilter aGraphFilter = new NamedGraphSecurityManagerGraphFilter(mNamedGraphSecurity, aAuthUser, theDb);

				aContextBuilder.put(GraphFilter.class, aGraphFilter);
			}

			// Only a non-empty set is put into the context, so super users and databases without
			// sensitive properties get no entry.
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
				// The limit counts connections already open on this database: with a limit of 10
				// and 10 open, the eleventh open fails.
				assertOpenConnectionLimit(aDb);
			}
			else {
				LOGGER.trace("Setting txId to {}", theTxId);
				// The transaction id goes into the context under the UUID class key.
				aContextBuilder.put(UUID.class, theTxId);
			}

			DatabaseConnection aConn = aDb.openConnection(aContextBuilder.build());

			// The kernel wrapper holds the subject and both timeouts and checks permissions on
			// each operation.
			aConn = new KernelDbConnection(aConn, aSubject, aQueryTimeout, aUpdateQueryTimeout);

			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED)) {
				aConn = new NotifyingDatabaseConnection(aConn);
			}

			return aConn;
		}
		catch (Throwable e) {
			// A failed open is audited only when connection events are enabled and the cause is a
			// security exception.
			if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_EVENT_ENABLED) && (Kernels.isSecurityException(e))) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theDb, theTxId, theFlags);
			}

			// Logout failures are swallowed so that the original error is the one thrown.
			try {
				logout(aSubject);
			}
			catch (Exception ignore) {
			}

			// DrasatorException and UnknownTransactionException pass through; any other throwable,
			// errors included, is wrapped in a DrasatorException.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);

			Throwables.throwIfInstanceOf(e, UnknownTransactionException.class);
			throw new DrasatorException(e);
		}
	}

	/**
	 * Returns the sensitive property IRIs the user may not read in the database. Readable groups
	 * come from the user's effective READ permissions on sensitive properties for this database: a
	 * permission naming only the database stands for the default list, as the empty-string key,
	 * and one with a second name stands for that group. For example, defaults {p1}, group g1 {p2},
	 * group g2 {p3} and a grant naming the database and g1 give {p1, p3}.
	 */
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
		                                                           .filter(theInput -> theInput.getResourceNames().get(0).equals(theDb))
		                                                           .map(theInput -> theInput.getResourceNames().size() == 1 ? "" : theInput.getResourceNames().get(1))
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
		// Unknown names throw UnknownDatabaseException from get; null is never returned.
		assertReady();
		return get(dbName);
	}

	/**
	 * Returns an unmodifiable view of all the current databases.
	 */
	Collection<Database> getDatabases() {
		// The view is live, so later additions to and removals from the cache show through it.
		assertReady();
		return Collections.unmodifiableCollection(mDbCache.values());
	}

	/**
	 * Graph filter fixed to one user and one database, answering each check by delegating to the
	 * named graph security manager.
	 */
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
		// Creates an empty database: no files, not copied, and a context function that returns
		// null for every path.
		return createDatabase(theDbOptions, false, path -> null);
	}

	/**
	 * Shared creation path. It rejects safe mode, invalid names and names that already exist
	 * ignoring case, then runs the create action under the caller's security context; the action
	 * is closed when done, whatever the outcome.
	 */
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
			// The security context couples the authenticated subject with both security managers,
			// for the action's own permission checks.
			KernelSecurityContext securityCtx = new KernelSecurityContext(Kernels.assertAuthenticated(), mSecuredSecurityManager, mSecurityManager);
			return createAction.execute(new DrasatorKernelActionContext(securityCtx));
		}
	}

	/**
	 * Varargs form; the streams are copied into a mutable list before creation.
	 */
	public String createDatabase(final Metadata theDbOptions, RDFStream... theStreams) throws DrasatorException {
		return createDatabase(theDbOptions, Lists.newArrayList(theStreams));
	}

	/**
	 * Creates a database bulk-loaded from files plus, optionally, streams from a factory class
	 * named in the options. Parser settings come from the database options, with the blank-node
	 * prefix mapped onto the parser context, and file errors can be ignored per option. All
	 * created streams are closed after the create call, whatever its result.
	 */
	@Override
	public String createDatabase(final Metadata theDbOptions, final boolean theFilesCopied, final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {

		Kernels.assertValidDatabaseName(theDbOptions.get(DatabaseOptions.NAME), theDbOptions);

		assertNotSafeMode();

		// Parser reports are routed into this class's logger through a print stream.
		final PrintStream reportOut = IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream();

		PrintStream reporter = new PrintStream(reportOut);

		final Options parserConfig = DatabaseOptions.getParserConfig(theDbOptions);
		DatabaseOptions.copyOption(theDbOptions, IndexOptions.BNODE_PREFIX_ID, parserConfig, ParserContext.BNODE_ID_PREFIX);

		final List<RDFStream> dataStreams = RDFStreams.forFiles(theFiles).config(parserConfig).contexts(theContexts).reporter(reporter).ignoreFileErrors(theDbOptions.is(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS)).build();

		// The factory class is loaded by name and needs a public no-argument constructor; its
		// streams are appended after the file streams.
		final String bulkLoadStreamCls = theDbOptions.get(DatabaseOptions.BULK_LOAD_STREAM_FACTORY);

		if (bulkLoadStreamCls != null) {
			final String bulkLoadStreamArgs = theDbOptions.get(DatabaseOptions.BULK_LOAD_STREAM_ARGS);
			//create RDF stream factory using reflection
			try {
				//noinspection unchecked
				final Class<? extends RDFStreamFactory> aClass = (Class<? extends RDFStreamFactory>) Class.forName(bulkLoadStreamCls);
				Constructor<? extends RDFStreamFactory> aConstructor = aClass.getConstructor();
				final RDFStreamFactory aFactory = aConstructor.newInstance();

				dataStreams.addAll(aFactory.createStreams(readOptions(bulkLoadStreamArgs)));

			} catch (Exception e) {
				// Any failure, including a malformed argument string, becomes a DrasatorException
				// naming the class and its arguments.
				throw new DrasatorException("Cannot create RDF streams for " + bulkLoadStreamCls + " with arguments " + bulkLoadStreamArgs, e);
			}
		}

		// Only in the bulk-load memory mode, with Unsafe available and no explicit setting, the
		// dictionary memory is set to the untracked-memory share of the native store size: 8 GB
		// with a ratio of 25 gives 2 GB. The value is written into the caller's options.
		if (UnsafeUtil.UNSAFE_AVAILABLE &&
		    mConfiguration.get(DrasatorConfiguration.MEMORY_MODE) == PredefinedMemoryRatio.BULK_LOAD &&
		    !theDbOptions.contains(IndexOptions.BULK_LOAD_DICTIONARY_MEM)) {

			final long aStarrocksMem = mConfiguration.getMemoryConfiguration().getMemory(MemoryConfiguration.NativeComponent.STARROCKS_SIZE);
			final int aRatio = PredefinedMemoryRatio.BULK_LOAD.getStarrocksRatios().get(MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY);
			final long aDictMem = aStarrocksMem * aRatio / 100;

			theDbOptions.set(IndexOptions.BULK_LOAD_DICTIONARY_MEM, aDictMem);
		}

		try {
			return createDatabase(theDbOptions, dataStreams);
		}
		finally {
			AutoCloser.close(dataStreams);
		}
	}

	/**
	 * parse key value pairs from a string like val1:val2;val3:val4
	 */
	private static Map<String, String> readOptions(final String args) {

		final Map<String, String> options = new TreeMap<>();
		// Segments are split on ';', trimmed, and empty ones dropped. Each is split at its first
		// ':' only, so "a:1; b:x:y;" gives {a=1, b=x:y}. A segment without ':' throws
		// IllegalArgumentException, a repeated key keeps the last value, and keys come back
		// sorted.
		final Iterable<String> argsArray = Splitter.on(";").trimResults().omitEmptyStrings().split(args);

		for (String arg : argsArray) {
			final List<String> pair = Splitter.on(":").trimResults().limit(2).splitToList(arg);
			if (pair.size() != 2) {
				throw new IllegalArgumentException("No value provided for the parameter " + pair);
			}

			options.put(pair.get(0), pair.get(1));
		}

		return options;
	}

	/**
	 * Renames an offline database. The caller needs create on all databases, plus delete and admin
	 * on the old name. The work runs inside an exclusive operation on the old name with a nested
	 * one on the new name, so neither name can be used meanwhile. Success fires a rename event
	 * carrying both names and unregisters the old name from cancellation; failure fires a
	 * failure-flagged event and rethrows.
	 */
	@Override
	public void renameDatabase(final String theOldName, final String theNewName) throws DrasatorException {

		Kernels.assertValidDatabaseName(theNewName);

		assertNotSafeMode();

		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theOldName);
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theOldName);

		try {
			// The outer operation hands its cancellation point to the inner one, and
			// renameDatabaseInternal uses it while reopening the database.
			mCancellationManager.executeExclusiveDatabaseOperation(theOldName,
			                                                       "restoring database",
			                                                       null,
			                                                       cp ->
			                                                              mCancellationManager.executeExclusiveDatabaseOperation(theNewName,
			                                                                                                                     "restoring database",
			                                                                                                                     () -> {
				                                                                                                                     renameDatabaseInternal(theOldName, theNewName, cp);
				                                                                                                                     return null;
			                                                                                                                     }));

			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.RenameDatabase).db(theOldName).value(List.of(theOldName, theNewName)).create());

			// unregister the old database from the cancellation manager
			mCancellationManager.unregisterDatabase(theOldName);
		}
		catch (Exception e) {
			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.RenameDatabase).db(theOldName).flag(KernelEvent.Flags.Failure).create());
			throw e;
		}
	}

	/**
	 * Order matters here: check offline, check the new name against the catalog, storage-reserved
	 * names and existing directories; then uncache, replace the catalog entry under the same key,
	 * close, rename in storage, commit the catalog, rename permissions, and finally read,
	 * initialize and register the database under the new name.
	 */
	private void renameDatabaseInternal(final String theOldName, final String theNewName, final CancellationPoint cp) throws SecurityManagerException {

		assertOffline(theOldName);

		assertDbNotExists(theNewName);

		// do not allow a rename of the database with an internal/reserved name
		final Set<String> starrocksDBs = mStorageKernel.getNativeDatabaseNames();

		if (starrocksDBs.contains(theNewName)) {
			throw new DrasatorException("Database name " + theNewName + " is already reserved for internal use");
		}

		// we also need to make sure that the database directory does not exist
		if (new File(mHome, theNewName).exists()) {
			throw new DrasatorException("Database directory " + theNewName + " already exists");
		}

		// The database must be in the cache; removing it first stops the old name being served
		// during the rename.
		Database db = mDbCache.remove(theOldName);

		Preconditions.checkNotNull(db, "Database needs to be loaded");

		// Catalog changes are staged in a transaction and committed only after the storage rename
		// has returned.
		final SystemInfoTransaction tx = mSystemInfo.beginTransaction();

		final IndexInfo metadata = mSystemInfo.getInfo(theOldName);

		final Metadata copy = metadata.getOptions().copy();

		// remove the old entry and add a new one under the same key with the new name
		tx.delete(theOldName);

		copy.set(DatabaseOptions.NAME, theNewName);

		// The old key is reused, so the entry keeps its identity while its name option changes.
		tx.add(IndexInfo.create(metadata.getKey(), copy));

		db.setOption(DatabaseOptions.NAME, theNewName);

		// close the database after renaming it in the DB options and before renaming it in the storage
		AutoCloser.close(db);

		// rename the database in the storage as well
		mStorageKernel.renameDatabase(theOldName, theNewName);

		// The commit follows the storage rename, so an exception from the storage rename leaves
		// the catalog change uncommitted.
		tx.commit();

		// now we need to change the required permissions as well
		renamePermissions(theOldName, theNewName);

		// The options are read live from the catalog under the new name, and the directory is the
		// new name under the home.
		db = mDatabaseFactory.read(new SystemInfoConnectableMetadata(mSystemInfo, theNewName),
		                           new File(mHome, theNewName),
		                           Liveness.wrap(cp));
		db.initialize(Liveness.wrap(cp));
		registerDatabase(db);
	}

	/**
	 * Copies every database-type permission whose object is the old name, or starts with the old
	 * name and a backslash, over to the new name, then deletes the originals. For db1 renamed to
	 * db2, db1\g becomes db2\g, while db10 is untouched.
	 */
	private void renamePermissions(final String theOldName, final String theNewName) throws SecurityManagerException {

		final DefaultSecurityResourceFactory factory = DefaultSecurityResourceFactory.Instance;

		final String oldNamePrefix = theOldName + "\\";

		final List<PermissionResource> list = mInsecureSecurityManager.permissions().stream()
		                                                              .filter((r) -> r.object().type().isDatabaseType())
		                                                              .filter((r) -> r.object().name().equals(theOldName) || r.object().name().startsWith(oldNamePrefix))
		                                                              .collect(Collectors.toList());

		// only the leading database name is replaced
		list.stream()
		    .map((f) -> factory.createPermission(f.subject(), f.action(),
		                                         factory.createResource(f.object().type(), theNewName + f.object().name().substring(theOldName.length()))))
		    .forEach(Streams.uncheckedConsumer((f) -> mInsecureSecurityManager.add(f)));

		// Deletions run only after all additions, so an addition that throws leaves the old
		// permissions in place.
		list.forEach(Streams.uncheckedConsumer((f) -> mInsecureSecurityManager.delete(f)));
	}

	/**
	 * Safe mode is a configuration flag; in it creation, renaming and onlining are refused,
	 * backups and option reads go to files directly, and start loads no databases.
	 */
	private boolean isSafeMode() {
		return mConfiguration.get(DrasatorConfiguration.DRASATOR_SAFE_MODE).booleanValue();
	}

	private void assertNotSafeMode() throws DrasatorException {
		if (isSafeMode()) {
			throw new DrasatorException("Functionality is disabled in the safe mode");
		}
	}

	/**
	 * Counts catalog entries whose type option is "user" and fails once the count has reached the
	 * license limit: with a limit of 5 and 5 user databases, the next one is refused.
	 */
	private void assertDbCountLimit() throws DrasatorException {
		int size = 0;
		for (String name : mSystemInfo.list()) {
			if (mSystemInfo.getInfo(name).getOptions().get(DatabaseOptions.TYPE).equals("user"))
				size++;
		}

		if (size >= mDatabaseCountLimit) {
			throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + mDatabaseCountLimit);
		}
	}

	private void assertOpenConnectionLimit(final Database theDb) throws DrasatorLicenseException {
		final int aOpenConnectionsCount = theDb.getOpenConnectionCount();

		if (aOpenConnectionsCount >= mOpenConnectionLimit) {
			throw new DrasatorLicenseException("Number of open connections exceeds the limit allowed by the license: " + mOpenConnectionLimit);
		}
	}

	/**
	 * Returns the verification report as text.
	 */
	@Override
	public String verify(final String theName) throws DrasatorException {
		return verifyDB(theName).toString();
	}

	/**
	 * Runs verification under a global process monitor. The name system verifies the catalog's own
	 * index, which needs the RDF-backed system info; any other name verifies the cached database.
	 * Success fires a Verify event with the report; index and database errors become
	 * DrasatorException, and security failures fire a failure-flagged Verify event.
	 */
	private IndexVerifyResult verifyDB(final String theName) throws DrasatorException {
		// The monitor is created before the readiness and permission checks and is closed on every
		// path.
		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.IndexVerify, theName, ShiroUtils.getAuthenticatedUsername())) {
			assertReady();
			Kernels.assertAuthenticated();
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);
			final IndexVerifyResult aResult;
			if (theName.equals("system")) { //verify system index
				if (!(mSystemInfo instanceof RdfSystemInfo)) {
					throw new DrasatorException("Cannot repair system index - " + mSystemInfo.getClass());
				}
				aResult = mIndexIO.verify(((RdfSystemInfo) mSystemInfo).getIndex(), m);
			}
			else {
				aResult = get(theName).verify(m);
			}
			mEventNotifier.notifyListeners(KernelEventType.Verify, theName, aResult.toString());

			return aResult;
		}
		catch (IndexException | DatabaseException e) {
			LOGGER.debug("Index verify failed", e);
			throw new DrasatorException("Database repair failed", e);
		}
		catch (DrasatorException e) {
			// failed attempts due to missing permissions are reported to the listeners as well
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
				mEventNotifier.notifyListeners(KernelEventType.Verify, theName, null, theFlags);
			}

			throw e;
		}
	}

	/**
	 * Verifies first, then acts on the repairability: not needed or not possible returns the
	 * report, partial returns it with manual instructions, and full repairs through a backup and
	 * restore.
	 */
	@Override
	public String repair(final String theName) throws DrasatorException {
		final IndexVerifyResult aVerifyResult = verifyDB(theName);
		try {
			switch (aVerifyResult.getRepairability()) {
				case NOT_NEEDED:
				case NOT_POSSIBLE:
					return aVerifyResult.toString();
				case PARTIAL: {
					return aVerifyResult + "\n\n" +
					       "Partial repair can only be done manually using backup and restore commands\n" +
					       "as it might lead to data loss. The --repair and --partial options should\n" +
					       "be used for the backup command. It is highly recommended to restore the\n" +
					       "backup to a temporary database and check the contents before overriding\n" +
					       "the original database.";
				}
				case FULL: {
					final String aMsg = repairFully(theName, aVerifyResult);
					return "Repaired the database " + theName + " fully and restored " + aMsg;
				}
				default:
					throw new DrasatorException("Unrecognized verify result " + aVerifyResult);
			}
		}
		catch (IOException e) {
			LOGGER.debug("Repair error", e);
			throw new DrasatorException("Database repair failed", e);
		}
	}

	/**
	 * Backs the database up from the index order that verification found usable, with the repair
	 * flag, into a temporary directory, then restores that backup over the database. Returns the
	 * backup message; the temporary directory is deleted afterwards, and a deletion failure is
	 * only logged.
	 */
	private String repairFully(String theDb, final IndexVerifyResult theVerifyResult) throws IOException {
		final IndexOrder aIndexOrder = theVerifyResult.getRepairIndex().orElseThrow(() -> new DrasatorException("Repair index not available"));
		LOGGER.info("Repairing {}", theDb);
		final Path aBackupDir = Files2.createTempDir();
		try {
			final Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir.toFile());
			final Options aBackupOptions = Options.create().set(BackupOptions.REPAIR, true).set(BackupOptions.INDEX_ORDER, aIndexOrder);
			final String aBackupResult = backup(theDb, aBackupSink, aBackupOptions);
			// The restore overwrites, passes no name, and does not keep the original creator.
			internalRestore(new Backups.FileBackup(aBackupDir.toFile()), true, null, false);
			return aBackupResult;
		}
		finally {
			try {
				Files2.deleteRecursively(aBackupDir);
			}
			catch (IOException e) {
				LOGGER.warn("Cannot clean up temporary dir " + aBackupDir, e);
			}
		}
	}

	@VisibleForTesting
	public NativeStorageKernel getStorageKernel() {
		return mStorageKernel;
	}

	/**
	 * Backs up to S3 with bucket and path taken from the URI. A missing or empty bucket fails
	 * before any work, and the message reports bucket, key and elapsed time.
	 */
	private String backupByS3(String theDb, URI theUrl, Options theOptions) throws DrasatorException {
		final S3BackupInfo s3Info = new S3BackupInfo(theUrl);
		final String aPath = s3Info.getPath();
		final String aBucket = s3Info.getBucket();
		if (aBucket == null || aBucket.isEmpty()) {
			throw new DrasatorException("A bucket for backup must be set");
		}
		// The object key is the path, a slash, and the form-encoded database name. For path
		// "backups" and database "my db", this gives "backups/my+db"; an empty path gives "my+db".
		final String aKeyPathPrefix = (aPath.isEmpty() ? "" : aPath + "/") + URLEncoder.encode(theDb, StandardCharsets.UTF_8);

		// New, empty object metadata is passed for the uploaded objects.
		final S3BackupSink aBackupSink = new S3BackupSink(s3Info, aKeyPathPrefix, new ObjectMetadata());

		final Stopwatch aStopwatch = Stopwatch.createStarted();
		final String aMsg = backup(theDb, aBackupSink, theOptions);

		aStopwatch.stop();
		return String.format("Database %s backed up %s to bucket %s and key %s in %s",
		                     theDb,
		                     aMsg,
		                     aBucket,
		                     aKeyPathPrefix,
		                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
	}

	/**
	 * Google Cloud Storage variant. The key prefix is the path with the encoded name appended
	 * directly, no separator added: a path "backups/" and database "my db" give "backups/my+db".
	 */
	private String backupByGCP(String theDb, URI theUri, Options theOptions) throws DrasatorException {
		final GoogleCloudBackupInfo aGCPInfo = new GoogleCloudBackupInfo(theUri);
		final String aPath = aGCPInfo.getPath();
		final String aBucket = aGCPInfo.getBucket();
		if (aBucket == null || aBucket.equals("")) {
			throw new DrasatorException("A bucket for backup must be set");
		}

		try {
			final String aKeyPathPrefix = aPath + URLEncoder.encode(theDb, "UTF-8");
			final GoogleCloudBackupSink aBackupSink = new GoogleCloudBackupSink(aGCPInfo, aKeyPathPrefix);

			final Stopwatch aStopwatch = Stopwatch.createStarted();
			final String aMsg = backup(theDb, aBackupSink, theOptions);

			aStopwatch.stop();
			return String.format("Database %s backed up %s to GCP bucket %s and key %s in %s",
			                     theDb,
			                     aMsg,
			                     aBucket,
			                     aKeyPathPrefix,
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Azure Storage variant using a container instead of a bucket; the prefix joins path and
	 * encoded name with a slash unless the path is empty.
	 */
	private String backupByAzureStorage(final String theDb, final URI theUri, final Options theOptions) throws DrasatorException {
		final AzureStorageBackupInfo aASBackupInfo = new AzureStorageBackupInfo(theUri);
		final String aPath = aASBackupInfo.getPath();
		final String aBucket = aASBackupInfo.getContainer();
		if (aBucket == null || aBucket.equals("")) {
			throw new DrasatorException("A container for backup must be set");
		}

		try {
			final String aKeyPathPrefix = (aPath.isEmpty() ? "" : aPath + "/") + URLEncoder.encode(theDb, "UTF-8");
			final AzureStorageBackupSink aBackupSink = new AzureStorageBackupSink(aASBackupInfo, aKeyPathPrefix);

			final Stopwatch aStopwatch = Stopwatch.createStarted();
			final String aMsg = backup(theDb, aBackupSink, theOptions);

			aStopwatch.stop();
			return String.format("Database %s backed up %s to Azure Storage container %s and key %s in %s",
			                     theDb,
			                     aMsg,
			                     aBucket,
			                     aKeyPathPrefix,
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Routes a single-database backup by the scheme of the given URL, or of the configured backup
	 * location when none is given: S3, Google Cloud, Azure Storage (by configured scheme and
	 * host), or a local path when the scheme is file or absent. The license flag and admin
	 * permission are checked before the URL is parsed, and an unparsable URL becomes a
	 * DrasatorException.
	 */
	@Override
	public String backup(final String theDb, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {

		if (! mBackupsAllowed) {
			throw new DrasatorLicenseException("Backups are not allowed by the license");
		}

		Kernels.assertAuthenticated();
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);

		try {
		    final String theUrl = theBackupUrl.orElseGet(() -> mConfiguration.getBackupLocation(getHome()));

			final URI aUrl = new URI(theUrl);
			final String aScheme = aUrl.getScheme();
			final String aPath = aUrl.getPath();

			if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
				return backupByS3(theDb, aUrl, theOptions);
			}
			else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)) {
				return backupByGCP(theDb, aUrl, theOptions);
			}
			else if (AzureStorageBackup.isSupportedScheme(aUrl,
			                                              mConfiguration.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME),
			                                              mConfiguration.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))) {
				return backupByAzureStorage(theDb, aUrl, theOptions);
			}
			else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
				// The file case: aPath is the path to a local file or directory for backup
				final Path aFileBackup = Paths.get(aPath);
				// A URL without a scheme, such as /var/backups, is a local path; its directory is
				// created here, and backupByFile checks it again.
				createIfNotExists(aFileBackup);
				return backupByFile(theDb, aFileBackup.toFile(), theOptions);
			}
			else {
				// other cases are not supported
				throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));
			}
		}
		catch (URISyntaxException aEx) {
			LOGGER.error("The backup location directory is not valid", aEx);
			throw new DrasatorException("The backup location directory is not valid", aEx);
		}
	}

	/**
	 * Backs up into a new directory named for today's date under location/db. If that directory
	 * exists, .0, .1 and so on are tried until one is free: with D and D.0 present, the backup
	 * goes to D.1. A null location falls back to the configured location, then to the configured
	 * backup directory under the home.
	 */
	private String backupByFile(final String theDb, final File theLocation, final Options theOptions) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theDb, "Database must be specified");

		Path aLocation;
		if (theLocation == null) {
			String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);
			if (backupLocation == null) {
				aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
			} else {
				aLocation = new File(backupLocation).toPath();
			}
		} else {
			aLocation = theLocation.toPath();
		}
		createIfNotExists(aLocation);
		// The location must be a directory once created; a regular file there fails with
		// IllegalArgumentException.
		Preconditions.checkArgument(Files.isDirectory(aLocation), "Backup location must be a directory");

		Path aRoot = aLocation.resolve(theDb);
		String aDate = Dates.date(new Date());
		Path aLogBk = aRoot.resolve(aDate);
		int aCount = 0;
		while (Files.exists(aLogBk)) {
			aLogBk = aRoot.resolve(aDate + "." + (aCount++));
		}
		final Path aBackupDir = aLogBk;
		createIfNotExists(aBackupDir);

		try {
			Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir.toFile());
			Stopwatch aStopwatch = Stopwatch.createStarted();
			String aMsg = backup(theDb, aBackupSink, theOptions);
			aStopwatch.stop();

			return String.format("Database %s backed up %s to %s in %s",
			                     theDb, aMsg, aBackupDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Does nothing when the path exists, whatever kind of file it is. A failure to create is
	 * raised as a DrasatorException.
	 */
	private static void createIfNotExists(Path theLocation) {
		if (Files.notExists(theLocation)) {
			try {
				Files.createDirectories(theLocation);
			}
			catch (IOException theE) {
				throw new DrasatorException(String.format("Backup directory %s does not exist and could not be created, backup cannot be performed", theLocation), theE);
			}
		}
	}

	/**
	 * Writes one database into a sink under a process monitor keyed by the optional external id.
	 * The system name backs up the catalog; in safe mode the index is read straight from its
	 * directory without statistics; otherwise the cached database backs itself up. Listeners get a
	 * Backup event with the target, or one flagged Failure on any exception.
	 */
	@Override
	public String backup(final String theDb, final Backup.BackupSink theBackupSink, final Options theOptions) throws DrasatorException {
		Kernels.assertAuthenticated();
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);
		String externalId = theOptions.get(BackupOptions.PROCESS_ID);
		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.DBBackup, externalId, theDb, ShiroUtils.getAuthenticatedUsername())) {

			assertReady();

			String aMsg;
			boolean isSystem = theDb.equals("system");

			if (isSystem) {
				aMsg = mSystemInfo.backup(theBackupSink, theOptions, m);
			}
			else if (isSafeMode()) {
				try (Index index = mIndexIO.read(new File(mHome, theDb), Options.of(IndexIO.INDEX_LOAD_STATISTICS, false), m)) {
					aMsg = mIndexIO.backup(index, theBackupSink, theOptions, m).toString();
				}
			}
			else {
				aMsg = get(theDb).backup(theBackupSink, theOptions, m);
			}

			// backup the db metadata and its permissions if it's not the system database
			if (!isSystem) {
				IndexInfo aInfo = mSystemInfo.getInfo(theDb);
				Backups.backup(aInfo.getOptions(), theBackupSink.get("options.bk"));
				// A permission backup failure does not fail the backup; its error text is appended
				// to the returned message instead.
				aMsg += backupDbPermissions(theDb, theBackupSink);
			}

			// The sink is finalized only after the data, options and permissions have all been
			// written.
			theBackupSink.createBackup();

			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, theBackupSink.getTargetLocation());

			return aMsg;
		}
		catch (Exception e) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, theBackupSink.getTargetLocation(), KernelEvent.Flags.Failure);
			// A DrasatorException is rethrown as is. Any other exception is wrapped. In both cases
			// listeners have already received the Failure event.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	/**
	 * Backup the entire Drasator server
	 */
	@Override
	public String backupAll(Options theOptions) throws DrasatorException {
		// The caller's options are copied, so the backup settings added below do not reach the
		// caller's object.
		Options aOptions = theOptions.copy();
		assertReady();

		if (!mBackupsAllowed) {
			throw new DrasatorLicenseException("Backups are not allowed by the license");
		}

		Kernels.assertAuthenticated();

		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "backup-all");

		try {
			// The retention count, operation, home and data directories are passed to the native
			// backup as options.
			int aKeepLastNumberBackups = mConfiguration.get(DrasatorConfiguration.KEEP_LAST_NUMBER_BACKUPS);
			aOptions.set(BackupOptions.BACKUP_OPERATION, "backup");
			aOptions.set(BackupOptions.BACKUP_KEEP_LAST_NUMBER_BACKUPS, aKeepLastNumberBackups);
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_HOME, mHome.getAbsolutePath());
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_DATA, mDataDir);

			// The scheme returned for the configured location picks the target; only S3 and the
			// local file system are supported for server backups.
			String aScheme = Backups.setBackupLocationOptions(aOptions, mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION));

			if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
				if (!mS3BackupsAllowed) {
					throw new DrasatorLicenseException("Server backups to AWS S3 are not allowed by the license");
				}

				return backupAllByS3(aOptions);
			}
			else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
				return backupAllByFile(aOptions);
			}
			else {
				throw new DrasatorException(String.format("The scheme %s is not supported for server backup", aScheme));
			}
		}
		catch (DrasatorException theE) {
			throw theE;
		}
	}

	/**
	 * Backs up the whole server through the native store into a local directory: the explicit
	 * directory option if non-empty, else the configured location, else the backup directory under
	 * the home. The first response entry must be the numeric backup id, and an empty response is
	 * an error. Runtime failures fire a Failure-flagged Backup event and are rethrown.
	 */
	private String backupAllByFile(Options theOptions) throws DrasatorException {
		Stopwatch aStopwatch = Stopwatch.createStarted();
		String aPath = theOptions.get(BackupOptions.BACKUP_FILE_DIR_BACKUP);
		Path aLocation;
		// An empty value means no explicit directory was given.
		if (aPath.isEmpty()) {
			String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);
			if (backupLocation == null) {
				aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
			} else {
				aLocation = new File(backupLocation).toPath();
			}
		} else {
			aLocation = new File(aPath).toPath();
		}
		createIfNotExists(aLocation);
		Preconditions.checkArgument(Files.isDirectory(aLocation), "Backup location must be a directory");
		String aBackupDir = aLocation.toAbsolutePath().toString();

		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.ServerBackup, "system", ShiroUtils.getAuthenticatedUsername())) {
			theOptions.set(BackupOptions.BACKUP_FILE_DIR_BACKUP, aBackupDir);
			Collection<String> aResponse = RocksBackUp.backUpAll(mStorageKernel, theOptions, NativeProgressListener.wrap(m));
			int aBackupId = 0;
			if (!aResponse.isEmpty()) {
				final String aRespString = aResponse.iterator().next();
				// A non-numeric id throws NumberFormatException, which the catch below reports as
				// a failed backup before rethrowing.
				aBackupId = Integer.parseInt(aRespString);
			}
			else {
				LOGGER.error("Backup of Drasator server failed and did not providing a backup id.");
				throw new DrasatorException("Backup of Drasator server failed and did not providing a backup id.");
			}

			aStopwatch.stop();
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir);
			// Backslashes in the path are doubled in the message, so C:\bk appears as C:\\bk.
			return String.format("Backup of Drasator server and all the databases saved to %s in %s ms. BackupId: %s",
			                     aLocation.toAbsolutePath().toString().replace("\\", "\\\\"),
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)),
					aBackupId);
		}
		catch (RuntimeException theE) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir, KernelEvent.Flags.Failure);
			throw theE;
		}
	}

	/**
	 * Backup the entire Drasator server to AWS S3
	 */
	private String backupAllByS3(Options theOptions) throws DrasatorException {
		// The bucket option must be present and non-empty.
		if (!theOptions.contains(BackupOptions.BACKUP_AWS_BUCKET) || theOptions.get(BackupOptions.BACKUP_AWS_BUCKET).equals("")) {
			throw new DrasatorException("A bucket for backup must be set");
		}

		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.ServerBackup, "system", ShiroUtils.getAuthenticatedUsername())) {
			Stopwatch aStopwatch = Stopwatch.createStarted();

			Collection<String> aResponse = RocksBackUp.backUpAll(mStorageKernel, theOptions, NativeProgressListener.wrap(m));
			int aBackupId = 0;
			if (!aResponse.isEmpty()) {
				final String aRespString = aResponse.iterator().next();
				aBackupId = Integer.parseInt(aRespString);
			}
			else {
				LOGGER.error("Backup of Drasator server failed and did not providing a backup id.");
				throw new DrasatorException("Backup of Drasator server failed and did not providing a backup id.");
			}

			aStopwatch.stop();
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", theOptions.get(BackupOptions.BACKUP_AWS_PATH));
			return String.format("Backup of Drasator server and all the databases saved to %s and key %s in %s ms. BackupId: %s",
			                     theOptions.get(BackupOptions.BACKUP_AWS_BUCKET),
			                     theOptions.get(BackupOptions.BACKUP_AWS_PATH),
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)),
					aBackupId);
		}
		catch (RuntimeException theE) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", theOptions.get(BackupOptions.BACKUP_AWS_PATH), KernelEvent.Flags.Failure);
			// Runtime failures fire the failure event and are rethrown wrapped in a new
			// RuntimeException.
			throw new RuntimeException(theE);
		}
	}

	/**
	 * Restores from a location string resolved against the configuration. It requires an
	 * authenticated caller with create permission, and a missing location becomes a
	 * DrasatorException that names it.
	 */
	@Override
	public String restore(final String theBackupLocation, final boolean theOverwrite, String theName) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theBackupLocation, "Backup location must be specified");

		Kernels.assertAuthenticated();
		Kernels.assertCreatePerm();

		try {
			Backup aBackup = Backups.backupFromLocation(theBackupLocation, mConfiguration);
			return restore(aBackup, theOverwrite, theName, false);
		}
		catch (FileNotFoundException aNotFound) {
			throw new DrasatorException(String.format("The backup location %s does not exist", theBackupLocation));
		}
	}

	/**
	 * Directory variant; a missing directory becomes a DrasatorException wrapping the original
	 * exception.
	 */
	@Override
	public String restore(final File theBackupDir, final boolean theOverwrite, String theName) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theBackupDir, "Backup location must be specified");

		try {
			Kernels.assertAuthenticated();
			Kernels.assertCreatePerm();

			return restore(Backups.fromDirectory(theBackupDir), theOverwrite, theName, false);
		}
		catch (FileNotFoundException theE) {
			throw new DrasatorException(theE);
		}
	}

	/**
	 * Clears every cache the Shiro realms hold, then refreshes the Drasator security manager, so
	 * permissions restored from a backup take effect.
	 */
	private void invalidateSecurityCaches() {
		if (mSecurityManager instanceof RealmSecurityManager) {
			RealmSecurityManager aRealmSecurityManager = (RealmSecurityManager) mSecurityManager;

			for (Realm aRealm : aRealmSecurityManager.getRealms()) {
				// Authorizing realms hold both caches, authenticating realms only the
				// authentication cache, and other caching realms are looked up by name in their
				// cache manager.
				if (aRealm instanceof AuthorizingRealm) {
					Cache<?, ?> aAuthzCache = ((AuthorizingRealm) aRealm).getAuthorizationCache();
					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}

					Cache<?, ?> aAuthcCache = ((AuthorizingRealm) aRealm).getAuthenticationCache();
					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof AuthenticatingRealm) {
					Cache<Object, AuthenticationInfo> aAuthcCache = ((AuthenticatingRealm) aRealm).getAuthenticationCache();
					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof CachingRealm) {
					CacheManager aCacheManager = ((CachingRealm) aRealm).getCacheManager();

					// These cache names are built from this class's name, and a cache the manager
					// does not have is skipped.
					Cache aAuthzCache = aCacheManager.getCache(getClass().getName() + ".authorizationCache");
					Cache aAuthcCache = aCacheManager.getCache(getClass().getName() + ".authenticationCache");

					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}

					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}
				}
			}
		}

		if (mSecuredSecurityManager instanceof Refreshable) {
			try {
				((Refreshable) mSecuredSecurityManager).refresh();
			}
			catch (SecurityManagerException theE) {
				// A refresh failure is logged without its cause and not rethrown.
				LOGGER.error("There was an error while refreshing the security information");
			}
		}
	}

	/**
	 * Restores under the caller's authenticated subject. When the original creator is kept, the
	 * caller's subject is bound to the thread again afterwards, whatever the outcome.
	 */
	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		assertReady();
		Subject aSubject = Kernels.assertAuthenticated();
		try {
			return internalRestore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
		}
		finally {
			if (theKeepOriginalCreator) {
				ThreadContext.bind(aSubject);
			}
		}
	}

	/**
	 * Replaces the system catalog from a backup, then closes and forgets every open database and
	 * reloads all databases from the restored catalog. Any database that fails to load fails the
	 * whole restore with IllegalStateException, and security caches are invalidated whatever the
	 * outcome.
	 */
	private String restoreSystemDatabase(IndexBackup theBackup) {
		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Restore, "", "system", "admin")) {
			// restore system db contents
			String aResult = mSystemInfo.restore(m, theBackup);

			// now bring down all existing databases
			closeDatabases();
			// The cache is cleared after closing, so initDatabases registers fresh instances built
			// from the restored catalog.
			mDbCache.clear();

			// init all databases again after they were closed
			List<String> aInitErrors = initDatabases(m, Options.empty());
			if (!aInitErrors.isEmpty()) {
				throw new IllegalStateException("One or more databases couldn't be initialized while restoring the system index.");
			}

			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Restore).db("system").create());

			return aResult;
		}
		finally {
			// force invalidation of all security caches
			invalidateSecurityCaches();
		}
	}

	private String internalRestore(final Backup theBackup, final boolean theOverwrite, @Nullable String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		// Restoring "system" needs DATABASE_ADMIN on "system" instead of the create permission and
		// the database count limit. Any failure is wrapped in a DrasatorException.
		if ("system".equals(theName)) {
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);
			try {
				return restoreSystemDatabase(new DefaultIndexBackup(theBackup));
			}
			catch (Exception theE) {
				throw new DrasatorException(theE);
			}
		}
		else {
			Kernels.assertCreatePerm();
			// The count limit is checked before the restore, so even a restore that overwrites an
			// existing database needs room under the limit.
			assertDbCountLimit();

			KernelSecurityContext securityCtx = new KernelSecurityContext(Kernels.assertAuthenticated(), mSecuredSecurityManager, mSecurityManager);
			// A new upgrade object with upgrades enabled goes to the action, so old backup
			// metadata can be upgraded even when auto-upgrade is off for the server.
			final RestoreDatabaseKernelAction action = new RestoreDatabaseKernelAction(mDatabaseFactory, theBackup, theOverwrite, theName, theKeepOriginalCreator, mIndexIO, mSystemInfo, new MetadataUpgrade(true));
			return action.execute(new DrasatorKernelActionContext(securityCtx));
		}
	}

	/**
	 * Invokes the given function {@code theFunctor} on the string representation of the given permission resource
	 * <code>theResource</code>.
	 */
	private <V extends Value> V permissionObjectToRDF(PermissionObject theResource, Function<String, V> theFunctor) {
		// For type id t and name n the string is "t:n"; the functor turns it into an IRI for
		// subjects or a literal for objects.
		String aName = theResource.type().id() + ":" + theResource.name();
		return theFunctor.apply(aName);
	}

	/**
	 * Backup all permissions for the given database
	 */
	@SuppressWarnings("resource")
	private String backupDbPermissions(String theDb, Backup.BackupSink theBackupSink) {
		// Each matching permission becomes one N-Triples statement: subject IRI from the subject's
		// type and name, predicate action:<action>, and object literal from the object's type and
		// name.
		try (OutputStream aOut = theBackupSink.get("permissions.bk").openBufferedStream()) {
			RDFWriter aWriter = RDFWriters.to(aOut, RDFFormats.NTRIPLES).get();
			aWriter.start();

			// Matches the database itself and any object named with the database and a backslash,
			// as renamePermissions does.
			final String aPrefix = theDb + "\\";
			for (PermissionResource aPerm : mInsecureSecurityManager.permissions()) {
				final String aObjName = aPerm.object().name();
				final SecurityResourceType aObjType = aPerm.object().type();
				final boolean aNameMatches = aObjName.equals(theDb) || aObjName.startsWith(aPrefix);
				final boolean aTypeMatches = aObjType.isDatabaseType();

				// only write db types for this database
				if (aNameMatches && aTypeMatches) {
					IRI aSubj = permissionObjectToRDF(aPerm.subject(), Values::iri);
					IRI aPred = Values.iri("action:", aPerm.action().toString());
					Literal aObj = permissionObjectToRDF(aPerm.object(), Values::literal);
					aWriter.handle(Values.statement(aSubj, aPred, aObj));
				}
			}

			aWriter.end();
		}
		catch (Exception theE) {
			LOGGER.warn("Error backing up permissions for the database " + theDb, theE);
			// On failure the error is logged and returned as message text framed by line breaks,
			// so backup appends it rather than failing.
			return String.format("%nError backing up permissions for database %s: %s%n", theDb, theE.getMessage());
		}

		// An empty string means every matching permission was written.
		return "";
	}

	static {
		// The rule-aware TriG parser is registered once, when the class loads.
		RDFParsers.register(new TrigParserWithRules());
	}

	/**
	 * Migrates databases from an old home into this empty one. It takes the old home's lock,
	 * refuses if its system index metadata already has format version 4 or newer, restores each
	 * database listed in the old catalog into this home, and finally replaces this catalog from
	 * the old system index as a super user. The old home's lock is released at the end whatever
	 * happens.
	 */
	@Override
	public void migrate(final File theOldHomeDir) throws DrasatorException {
		// Only an empty catalog may receive a migration.
		if (mSystemInfo.size() > 0) {
			throw new DrasatorException("Can only migrate to an empty home directory");
		}

		final File aOldSysDir = new File(theOldHomeDir, "system");

		final KernelLock aLock = InterProcessLocks.forKernel(theOldHomeDir);

		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.DBMigrate, null, "system", "root")) {
			aLock.tryLock();

			final IndexMetadata aMeta = IndexMetadata.read(new File(aOldSysDir, "index.metadata").toPath());

			final long aIndexFormatVersion = aMeta.getIndexFormatVersion();

			if (aIndexFormatVersion >= 4L) {
				throw new DrasatorException("This home directory is using the latest index format and does not require migration");
			}

			try (final Index aOldSysIndex = readWithoutUpgrade(aOldSysDir, m);
				 final IndexConnection aConn = aOldSysIndex.openConnection()) {
				IndexUtils.readInTx(aConn, reader -> ((RdfSystemInfo) mSystemInfo).readDatabaseNames(reader)).forEach(aDb -> {
					LOGGER.info("Migrating database {}", aDb);

					final File aDbDir = new File(theOldHomeDir, aDb);
					final File aNewDbDir = new File(mHome, aDb);

					// migrateIndex logs and skips a database that fails, so the remaining ones
					// still migrate.
					migrateIndex(aDb, aDbDir, aNewDbDir, m);
				});

				LOGGER.info("Migrating the system database");

				// The catalog restore runs while the old system index is still open, because the
				// migration source reads from it.
				ShiroUtils.executeAsSuperUser(mSecurityManager, () -> restoreSystemDatabase(new MigrationSource(aOldSysIndex, m)));
			}
		}
		catch (Exception e) {
			// Unchecked exceptions pass through; checked ones are wrapped in a DrasatorException.
			Throwables.throwIfUnchecked(e);
			throw new DrasatorException(e);
		}
		finally {
			aLock.unlock();
		}
	}

	/**
	 * Restores one old database into its new directory through a migration source; failures are
	 * logged, not thrown.
	 */
	private void migrateIndex(final String theDb, final File theInputDir, final File theOutputDir, final Liveness theAlive) {
		try (final Index aIndex = readWithoutUpgrade(theInputDir, theAlive)) {
			mIndexIO.restore(new MigrationSource(aIndex, theAlive), theOutputDir, null, null, theAlive);
		} catch (Exception e) {
			LOGGER.error("Failed to migrate database " + theDb, e);
		}
	}

	/**
	 * Opens an index with the obsolete-format upgrade requirement turned off, so indexes in the
	 * old format can be read.
	 */
	private Index readWithoutUpgrade(final File theInputDir, final Liveness alive) throws IOException, IndexException {
		return mIndexIO.read(theInputDir, Options.create().set(IndexIO.OBSOLETE_INDEX_REQUIRES_UPGRADE, false), alive);
	}

	/**
	 * Grants creation permissions when theGrant is true and revokes them for a drop otherwise. A
	 * DrasatorException that Shiro wrapped in ExecutionException is unwrapped and rethrown;
	 * anything else is wrapped.
	 */
	private void dbPermissions(final String theDatabaseName, final boolean theGrant) throws DrasatorException {
		try {
			if (!theGrant) {
				DatabasePermissions.revokePermissionsOnDrop(theDatabaseName, mSecurityManager, mSecuredSecurityManager);
			}
			else {
				DatabasePermissions.grantPermissionsOnCreate(theDatabaseName, mSecurityManager, mSecuredSecurityManager);
			}
		} catch (ExecutionException e) {
			// A DrasatorException wrapped by Shiro is rethrown as is. Anything else is wrapped.
			if (e.getCause() != null) {
				Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
			}
			throw new DrasatorException(e);
		}
	}

	/**
	 * Delegates straight to the native storage kernel.
	 */
	@Override
	public Collection<String> checkpoint(final String theDb, final Options theOptions) throws DrasatorException {
		return mStorageKernel.checkpoint(theDb, theOptions);
	}

	/**
	 * Converts the metric registry to a map, dropping per-database metrics unless they are
	 * requested, with both time units set to seconds.
	 */
	@Override
	public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) {
		return Metrics.toMap(mMetrics,
				(theName, theMetric) -> theIncludeDbStatus || !Metrics.Naming.isDatabaseMetric(theName),
				TimeUnit.SECONDS,
				TimeUnit.SECONDS);
	}

	/**
	 * Drops the database with the given name.
	 *
	 * @param theName the database name
	 * @throws DrasatorException if the database does not exist or could not be dropped
	 */
	@Override
	public void drop(final String theName) throws DrasatorException {
		// The name must be cached or listed in the catalog, so a catalog-only database, such as
		// one that failed to load, can still be dropped.
		if (!dbExists(theName) && !mSystemInfo.list().contains(theName)) {
			throw UnknownDatabaseException.create(theName);
		}
		doDropDatabase(theName);
	}

	/**
	 * Drops in two stages under a cancellation point. The catalog entry is deleted in a catalog
	 * transaction and flushed, so concurrent catalog writes surface as a conflict; then the
	 * database is uncached and dropped under an exclusive lock. On failure the transaction is
	 * aborted and the cached database put back, and a root-cause IllegalStateException becomes a
	 * drop conflict.
	 */
	private void doDropDatabase(final String theName) throws DrasatorException {
		assertReady();
		try (final CancellationPoint c = mCancellationManager.registerCancellationPoint("dropping a db", "system")) {
			Kernels.assertAuthenticated();

			ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theName);

			final SystemInfoTransaction tx = mSystemInfo.beginTransaction();

			// delete returns false when the catalog has no such entry; the transaction is aborted
			// before reporting the unknown name.
			if (!tx.delete(theName)) {
				tx.abort();
				throw UnknownDatabaseException.create(theName);
			}
			try {
				tx.flush();
			}
			// Other writes happened after we removed db metadata from sysi. Since that info won't be persisted,
			// this drop is in conflict with prior writes; abort gracefully and inform the user
			catch (final WriteConflictException we) {
				tx.abort();
				throw DatabaseActionConflictException.dropConflict(theName, we);
			}

			// Null when the database is only in the catalog; doDropWithLock then drops it through
			// the index layer by name.
			final Database aDb = mDbCache.remove(theName);

			try {
				doDropWithLock(tx, aDb, theName);
			}
			catch (final Exception e) {
				if (tx.isOpen()) {
					tx.abort();
				}
				if (!mDbCache.containsKey(theName) && aDb != null) {
					// Uh-oh, we removed the db from the dbcache, but drop failed so put it back
					mDbCache.put(aDb.getName(), aDb);
				}
				if (Throwables.getRootCause(e) instanceof IllegalStateException) {
					throw DatabaseActionConflictException.dropConflict(theName, e);
				}

				throw e;
			}

			// A garbage collection is requested after the drop; the JVM may treat it as a hint
			// only.
			System.gc();

			onDropDatabaseNotify(theName);

			mCancellationManager.unregisterDatabase(theName);
		}
		catch (final DrasatorException theException) {
			// Only security failures emit a failure event. Other DrasatorExceptions are rethrown
			// with no event.
			if (Kernels.isSecurityException(theException)) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DropDatabase, theName, null, theFlags);
			}

			throw theException;
		}
		catch (final Throwable e) {
			throw new DrasatorException(String.format("There was an error while deleting '%s'", theName), e);
		}
	}

	/**
	 * The pre-step closes the database's connections, then the drop runs under exclusivity: a
	 * loaded database drops itself in the catalog transaction, otherwise the index layer drops it
	 * by name. A .drop_txn marker goes into the directory, the transaction is committed and the
	 * data removed. On failure an open transaction is aborted and, if nothing is cached but
	 * directory and catalog entry remain, the database is reopened and registered again.
	 */
	private void doDropWithLock(final SystemInfoTransaction tx, final Database aDb, final String theName) {
		final File dbHome = new File(mHome, theName);
		// must be exclusive so we don't leave writes in db memtable from after the drop transaction was
		// committed to storage but no WAL entries made from before
		mCancellationManager.executeExclusiveDatabaseOperation(theName, "Dropping database", () -> {
			if (aDb != null) {
				aDb.closeConnections();
			}
		}, cp -> {
			try {
				if (aDb != null) {
					aDb.drop(true, tx.getTransaction());
				} else {
					mIndexIO.drop(theName, tx.getTransaction(), cp);
				}

				// The marker lets a later start-up finish the cleanup, since
				// handleUnknownDatabaseDirectories removes a directory whose drop transaction
				// committed.
				if (dbHome.exists()) {
					NativeStorageKernel.writeTxMarkerFile(dbHome.toPath(), tx.getTransaction(), ".drop_txn");
				}

				tx.commit();
				// A null transaction skips the explicit storage drop in removePhysicalDBData, so
				// only the vacuum runs there.
				removePhysicalDBData(dbHome.toPath(), theName, null);
			}
			catch (final Throwable t) {
				LOGGER.warn("Error during drop of database " + theName, t);
				if (tx.isOpen()) {
					tx.abort();
					if (!mDbCache.containsKey(theName) && dbHome.exists()) {
						if (mSystemInfo.list().contains(theName)) {
							// db needs to be reopened
							Database db = mDatabaseFactory.read(
									new SystemInfoConnectableMetadata(mSystemInfo, theName), dbHome,
									Liveness.wrap(cp));
							try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.Online, theName, "admin"	)) {
								db.initialize(m);
							}
							registerDatabase(db);
						}
					}
				}
				Throwables.throwIfInstanceOf(t, DrasatorException.class);
				throw new DrasatorException(t);
			}
			return null;
		});

	}

	/**
	 * Removes what is left of a database: its permissions, with errors ignored, then its stored
	 * data, dropped under dropTxn when one is given and vacuumed inside a fresh transaction, and
	 * finally its directory under the home.
	 */
	private void removePhysicalDBData(final Path dbdir,
									  final String theName, final Txn dropTxn) {
		try {
			dbPermissions(theName, false);
		} catch (Throwable t) {
			// ignore this if the db wasn't created... dont want to fail out of this method.
		}

		try {
			// Try to clear out any orphaned index files from the storage kernel.
			// We can do this as the dropping database is removed from the SystemI,
			// But there should not be any other processes that have a transaction
			// that started _after_ the database was dropped.

			Txn aTxn = null;
			try {
				if (dropTxn != null) {
					mStorageKernel.drop(theName, dropTxn);
				}

				aTxn = mTransactionOracle.beginTransaction(false);
				int remain = mStorageKernel.vacuumDatabaseNoLock(theName, aTxn, true, CancelCheck.DUMMY);
				// With assertions on, data left after the vacuum is allowed only when no drop
				// transaction was given.
				assert remain <= 0 || dropTxn == null;
			} finally {
				if (aTxn != null) {
					// The vacuum's transaction is rolled back, never committed, even on success.
					mTransactionOracle.rollback(aTxn);
				}
			}
		}
		catch (IOException e) {
			// I/O failures from the store become unchecked, and the directory is then not removed.
			throw new RuntimeException(e);
		}

		Kernels.removeDatabaseDirectory(new File(mHome, theName));
	}

	private void onDropDatabaseNotify(final String theName) {
		mEventNotifier.notifyListeners(Kernels.event(KernelEventType.DropDatabase).db(theName).create());
	}


	/**
	 * Optimizes a cached database under a global process monitor, with admin permission. The
	 * progress monitor writes into an in-memory buffer that is logged as one UTF-8 message at the
	 * end, and security failures fire a failure-flagged Optimize event.
	 */
	@Override
	public void optimize(final String theName, final Metadata theOptions) throws DrasatorException {
		try {
			assertReady();
			Kernels.assertAuthenticated();
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);

			final Database aDb = get(theName);

			final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
			final ProgressMonitor aPM = ProgressMonitor.minimal("Optimizing database", aOutput);

			try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.Optimize, theName, ShiroUtils.getAuthenticatedUsername())) {
				aDb.optimize(theOptions, m);
			}
			finally {
				// The progress monitor is stopped even if optimization throws.
				aPM.stop();
			}

			LOGGER.info(new String(aOutput.toByteArray(), Charsets.UTF_8));

			mEventNotifier.notifyListeners(KernelEventType.Optimize, theName);
		}
		catch (final DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Optimize, theName, null, theFlags);
			}

			throw e;
		}
	}

	/**
	 * Starts the kernel and, unless in safe mode, loads the databases.
	 */
	private void start(final Options options) throws DrasatorException {
		// Start-up runs bound to a super-user subject on this thread; both bindings are removed in
		// the finally block.
		ThreadContext.bind(mSecurityManager);
		ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager));

		LOGGER.info("Initializing Drasator kernel (id: {})", getId());


		try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Startup, null, "system", null)) {
			// The user count is read through the event-firing manager; above the license limit the
			// process exits with status 1.
			final int userCount = mSecuredSecurityManager.getAllUsers().size();
			final int userLimit = mLicense.getData(SecurityLicenseLimit.USERS_LIMIT);

			if (userCount > userLimit) {
				LOGGER.error(String.format("The number of users in this database is %d which is above the license limit of %d", userCount, userLimit));
				System.exit(1);
			}
			// The database factory is initialized even in safe mode.
			mDatabaseFactory.initialize(m);

			if (!isSafeMode()) {
				// Databases that fail to load are logged and left out; the returned names are not
				// used here.
				initDatabases(m, options);

				// Metadata changes queued during catalog init are applied only after the databases
				// are registered, because set looks them up.
				upgradeIndexMetadata();

				handleUnknownDatabaseDirectories();
			}

			// mReady is set only after loading, so assertReady rejects calls made during start-up.
			mReady = true;
			// The startup event carries the version string the kernel runs as.
			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Startup).value("Version: 11.1.0").create());
		}
		catch (Exception e) {
			// DrasatorException and KernelException pass through unchanged; anything else is
			// wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class, KernelException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();
		}
	}

	/**
	 * Completes a restore that was interrupted after the new copy was written. When the options
	 * carry a positive creation transaction and a directory named name.tx exists, the current
	 * directory is moved aside to name.old.millis and the versioned one moved into place, both
	 * atomically: for db with transaction 42, db.42 becomes db.
	 */
	private void finishDatabaseRestore(final String theName, final ConnectableMetadata theOptions) throws IOException {
		// potentially finish db restore operation that was interrupted
		final Long create_txid = theOptions.get(DatabaseOptions.CREATION_TX);
		if (create_txid != null && create_txid > 0) {
			final Path versionedDir = mHome.toPath().resolve(theName + "." + create_txid);
			if (!Files.exists(versionedDir)) {
				// Without a versioned directory there is nothing pending.
				return;
			}
			LOGGER.warn("Finalizing unfinished database recovery for {}", theName);
			final Path dbDir = mHome.toPath().resolve(theName);
			if (Files.exists(dbDir)) {
				final Path tmp = mHome.toPath().resolve(theName + ".old." + System.currentTimeMillis());
				Files.move(dbDir, tmp, StandardCopyOption.ATOMIC_MOVE);
			}
			Files.move(versionedDir, dbDir, StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/**
	 * Handle directories in the database root that are not in the database list.
	 * Directories may be corrupted databases that were not loaded. They may also have been
	 * incompletely deleted database directories.
	 *
	 * @throws IOException if the home directory can't be listed
	 */
	private void handleUnknownDatabaseDirectories() throws IOException {

		// With no memory context the list below holds null, which never equals a listed directory.
		final Path spillingDir = mMemoryContext != null ? mMemoryContext.getSpillingDirectory().toPath() : null;

		final Path backupDir = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
		final Path exportDir = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.EXPORT_DIR)).toPath();

		// Directories that belong to the kernel itself are never treated as database leftovers.
		final List<Path> exceptions = Arrays.asList(
				mHome.toPath().resolve("system"),
				mStorageKernel.getDataDir(),
				mStorageKernel.getTmpSstLocation(),
				backupDir,
				exportDir,
				spillingDir
		);

		try (final Stream<Path> s = Files.list(mHome.toPath())) {
			Collection<String> knownDatabases = mSystemInfo.list();
			// Only directories that are not in the catalog are examined, matched by their final
			// name component.
			s.filter(path -> Files.isDirectory(path))
			 .filter(p -> !exceptions.contains(p) && !knownDatabases.contains(p.getFileName().toString()))
			 .forEach(p -> {
				 // this might be a failed create -- make sure no failed txns or committed drop transactions
				 // that didn't finish cleanup
				 Optional<Txn> txn = mStorageKernel.readTxMarkerFile(p, ".create_txn");
				 // A rolled-back creation leaves a directory that is removed together with any
				 // stored data.
				 if (txn.isPresent() && txn.get().isRolledback()) {
					 LOGGER.warn("Removing database directory after failed db create: '{}'", p);
					 removePhysicalDBData(p, p.getFileName().toString(), txn.get());
					 return;
				 }
				 txn = mStorageKernel.readTxMarkerFile(p, ".drop_txn");
				 if (txn.isPresent() && txn.get().isCommitted()) {
					 // may still have remaining data in storagekernel or some memory remaining...
					 LOGGER.warn("Removing database directory after failed db drop: '{}'", p);
					 removePhysicalDBData(p, p.getFileName().toString(), txn.get());
					 return;
				 }
				 // Anything else is logged and left on disk.
				 LOGGER.warn("Unknown directory in path {}", p);
			 });
		}
	}

	/**
	 * Persists the metadata queued by the catalog upgrade through set, one property at a time;
	 * set's permission check passes because start runs as a super user. Databases that are not
	 * registered are skipped with a warning, and the upgrade object is dropped afterwards, so this
	 * runs once.
	 */
	private void upgradeIndexMetadata() {
		if (mMetadataUpgrade.isEnabled()) {
			for (Map.Entry<String, Metadata> aEntry : mMetadataUpgrade.getMetadataChanges().entrySet()) {
				final String aDb = aEntry.getKey();
				try {
					final Metadata aMetadata = aEntry.getValue();

					for (MetaProperty<Object> aProperty : aMetadata) {
						set(aDb, aProperty, aMetadata.get(aProperty));
					}
				} catch (UnknownDatabaseException ude) {
					LOGGER.warn("Database {} has not been registered, skipping metadata upgrade", aDb);
				}
			}

			mMetadataUpgrade = null;
		}
	}

	/**
	 * Closes each cached database and unregisters it from cancellation; a failure is logged and
	 * the loop goes on. The cache itself is not cleared here.
	 */
	private void closeDatabases() {
		for (Database aDb : mDbCache.values()) {
			try {
				aDb.close();
				mCancellationManager.unregisterDatabase(aDb.getName());
			}
			catch (Throwable e) {
				LOGGER.warn(String.format("Failed to close %s", aDb.getName()), e);
			}
		}
	}

	/**
	 * Opens each catalog database, initializes it under a child process monitor, and registers it,
	 * reporting progress to standard output and the log. A database whose initialize fails with a
	 * database or consistency error is still registered, but must already be offline; any other
	 * error leaves it out and adds its name to the returned list.
	 */
	private List<String> initDatabases(final Liveness m, final Options options) {
		Collection<String> aDbNames = mSystemInfo.list();
		final List<String> aFailedDbs = new ArrayList<>();

		ProgressMonitor aMonitor = ProgressMonitor.builder("Loading Databases")
				.maxProgress(aDbNames.size())
		        .output(MultiOutputStream.create(System.out, IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream()))
		        .reportIntervalPercent(1)
		        .build();
		for(String dbName: aDbNames) {
			try {
				LOGGER.debug("Opening the database {}", dbName);
				Database db = openDatabase(dbName, m);
				LOGGER.debug("Database {} read", dbName);

				try (ProcessMonitor aProcessMonitor = mProcessManager.create(ProcessType.Startup).parent(m).db(dbName).build()) {
					db.initialize(aProcessMonitor);
				}
				catch (DatabaseException | DatabaseConsistencyException de) {
					// if initialize fails, make sure the db is marked as being internally offline
					LOGGER.warn("{} is put offline due to an initialization error", dbName, de);
					// If initialize left the database in another state, this check throws and the
					// outer catch records the database as failed.
					Preconditions.checkState(db.getState() == ConnectableStates.Offline);
				}

				registerDatabase(db);
			}
			catch (Exception e) {

				LOGGER.error("Database {} will not be present in the system because of an initialization error. The data is not deleted.", dbName, e);
				aFailedDbs.add(dbName);
			}
			aMonitor.increment(1);
		}

		aMonitor.stop();
		return aFailedDbs;
	}

	/**
	 * Throw an {@link UpgradeRequired} exception indicating that no databases can be opened.
	 */
	private static void throwUpgradeDisabledException() {
		final UpgradeRequired err = new UpgradeRequired("one or more databases");
		LOGGER.warn("Unable to start", err);
		throw err;
	}

	/**
	 * Read only at registration, so it applies to databases registered after it is set.
	 */
	public void setReplicatedKernel(final Kernel theReplicatedKernel) {
		mReplicatedKernel = theReplicatedKernel;
	}

	public Kernel getReplicatedKernel() {
		return mReplicatedKernel;
	}

	/**
	 * Registers the replicated kernel, if any, before this one, sets the triple limit, then caches
	 * the database under its own name, replacing any entry with that name.
	 */
	private void registerDatabase(final Database theDb) {
		if (mReplicatedKernel != null) {
			theDb.register(mReplicatedKernel);
		}
		theDb.register(this);
		theDb.setOption(TripleCountLimit.CONFIG_OPTION, mTriplLimit);
		mDbCache.put(theDb.getName(), theDb);
	}

	@Override
	public boolean isShutdown() {
		return mIsShutdown.get();
	}

    /**
     * Requires admin permission; compareAndSet lets only the first caller proceed, and later calls
     * return at once. The steps are handed to AutoCloser in order, with errors logged as warnings:
     * predispose cancellation, close databases, notify, stop the monitor, close the query manager
     * and factory, remove metrics, stop the scheduler, close the reporter, close catalog and
     * security, and dispose memory, oracle, cancellation and store. The home lock is released in
     * every case.
     */
    @Override
    public void shutdown() throws DrasatorException {
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "shutdown");

        if (!mIsShutdown.compareAndSet(false, true)) {
            return;
        }

        LOGGER.info("Drasator kernel is starting the shutdown process (id: {})", getId());

        boolean isSuccess = false;

        try {
            AutoCloser.close((err) -> LOGGER.warn("Error during Drasator shutdown", err),
                             mCancellationManager::predisposed,
                             // Close all databases first
                             this::closeDatabases,
                             this::notifyListenersOnShutdown,
                             this::stopMemoryMonitor,
                             // Then the query manager
                             mQueryManager,
                             mDatabaseFactory,
                             () -> mKernelMetrics.getMetrics().keySet().forEach(mMetrics::remove), // remove all metrics before shutting down the scheduler
                             this::stopScheduler,
                             this::closeReporter,
                             this::closeSystemIndex,
                             this::disposeMemoryContext,
                             mTransactionOracle::dispose,
                             mCancellationManager::dispose,
                             mStorageKernel::dispose);

            // Reached only when AutoCloser returned without throwing.
            isSuccess = true;
        }
        finally {
            ThreadContext.unbindSubject();
            ThreadContext.unbindSecurityManager();

            mSystemLock.unlock();

            LOGGER.info("Drasator kernel shutdown completed {} (id: {})",
                        isSuccess ? "successfully" : "with failures",
                        getId());
        }
    }

    /**
     * Unregisters from the shutdown registry before firing the final Shutdown event.
     */
    private void notifyListenersOnShutdown() {
        KernelShutdown.unregister(this);
        mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Shutdown).create());
    }

    private void stopMemoryMonitor() {
        if (mLinuxMemoryMonitor != null) {
            mLinuxMemoryMonitor.stop();
        }
    }

    /**
     * The security manager is closed before the catalog.
     */
    private void closeSystemIndex() {
        AutoCloser.close((err) -> LOGGER.warn("Error closing the system index", err),
                         this::closeSecurityManager,
                         mSystemInfo);
    }

    /**
     * A reporter is closed only if it is AutoCloseable.
     */
    private void closeReporter() {
        if (mReporter != null && mReporter instanceof AutoCloseable) {
            AutoCloser.close((AutoCloseable) mReporter);
        }
    }

    private void closeSecurityManager() {
        if (mSecurityManager instanceof RealmSecurityManager) {
            ShiroUtils.close(mSecurityManager);
        }
    }

    private void stopScheduler() throws SchedulerException {
        // Do not wait for running jobs to complete
        if (mScheduler.isStarted()) {
            LOGGER.debug("Shutting down scheduler...");
            mScheduler.shutdown(false);
        }
    }

    /**
     * The spilling directory is deleted after the memory context is disposed.
     */
    private void disposeMemoryContext() {
        if (mMemoryContext != null) {
            mMemoryContext.dispose();
            Environment.deleteSpillingDir(mMemoryContext.getSpillingDirectory().toPath());
        }
    }

    /**
     * True only when the database is cached and still catalogued; get's unknown-database exception
     * maps to false, and a cached entry missing from the catalog is evicted by get as a side
     * effect.
     */
    private boolean dbExists(String theDbName) throws DrasatorException {
        boolean aExists = false;

        try {
            aExists = get(theDbName) != null;
        }
        catch (UnknownDatabaseException ignore) {
            // ignored
        }
        return aExists;
    }

    /**
     * Compares ignoring case against both the cache and the catalog, so creating Sales fails when
     * sales exists.
     */
    private void assertDbNotExists(String theName) throws DrasatorException {
        Preconditions.checkNotNull(theName, "Database name cannot be null");
        boolean dbExists = mDbCache.keySet().stream().anyMatch(theName::equalsIgnoreCase) || mSystemInfo.list().stream().anyMatch(theName::equalsIgnoreCase);
        if (dbExists) {
            throw new DatabaseExistsException("Database already exists: " + theName);
        }
    }

    private void assertDbExists(String theName) throws DrasatorException {
        if (!dbExists(theName)) {
            throw UnknownDatabaseException.create(theName);
        }
    }

    /**
     * Reads a catalogued database from its directory, first completing any interrupted restore; an
     * uncatalogued name throws UnknownDatabaseException.
     */
    private Database openDatabase(String theDb, Liveness alive) throws Exception {
        IndexInfo aIndexInfo = mSystemInfo.getInfo(theDb);
        if (aIndexInfo == null) {
            throw UnknownDatabaseException.create(theDb);
        }

        ConnectableMetadata aOptions = new SystemInfoConnectableMetadata(mSystemInfo, theDb);

        // Complete any pending restore of the database before reading it
        finishDatabaseRestore(theDb, aOptions);

        return mDatabaseFactory.read(aOptions,
                                     new File(mHome, theDb),
                                     alive);
    }

    /**
     * Returns a cached database only while the catalog still has it; a cached entry missing from
     * the catalog is removed and reported as unknown, as are names that are not cached.
     */
    @Nonnull
    Database get(String theDb) throws DrasatorException {
        LOGGER.debug("Retrieving database {} from system", theDb);

        Database aDatabase = mDbCache.get(theDb);

        if (aDatabase != null) {
            if (mSystemInfo.getInfo(theDb) != null) {
                return aDatabase;
            }

            LOGGER.info("Database {} is registered in the kernel but does not exist in the system catalogue, unregistering", theDb);
            mDbCache.remove(theDb);
        }

        LOGGER.debug("Database {} doesn't exist", theDb);
        throw UnknownDatabaseException.create(theDb);
    }

    /**
     * The online flag is read from the catalog options, not from the database's in-memory state.
     */
    private Database assertOnline(String theKb) throws DrasatorException {
        Database aDb = get(theKb);

        if (!getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not online.", theKb));
        }

        return aDb;
    }

    private Metadata getOptions(String theKb) throws DrasatorException {
        return mSystemInfo.getInfo(theKb).getOptions();
    }

    /**
     * get ensures the name is cached and catalogued, then the catalog's online flag must be false.
     */
    private void assertOffline(String theKb) throws DrasatorException {
        get(theKb);
        if (getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not offline.", theKb));
        }
    }

    /**
     * Brings an offline database online under a process monitor and reports the time taken. Safe
     * mode is refused, and admin permission failures fire a failure-flagged Online event.
     */
    @Override
    public String online(final String theDbName) throws DrasatorException {
        assertReady();

        assertNotSafeMode();
        Database aDb = get(theDbName);

        try {
            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDbName);
        }
        catch (DrasatorAuthorizationException e) {
            if (Kernels.isSecurityException(e)) {
                KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
                mEventNotifier.notifyListeners(KernelEventType.Online, theDbName, null, theFlags);
            }

            throw e;
        }

        ConnectableState aState = aDb.getState();

        // The in-memory state is checked first, then the catalog flag through assertOffline.
        if (!aState.equals(ConnectableStates.Offline)) {
            throw new InvalidDatabaseStateException(String.format("Cannot online. The database is %s.", aState));
        }

        assertOffline(theDbName);

        try (
                ProcessMonitor aMonitor = mProcessManager.createMonitor(ProcessType.Online, null, theDbName, ShiroUtils.getAuthenticatedUsername())) {
            Stopwatch sw = Stopwatch.createStarted();
            aDb.online(aMonitor);
            sw.stop();
            mEventNotifier.notifyListeners(KernelEventType.Online, theDbName);
            return String.format("The database '%s' was brought online in %s", theDbName, sw);
        }
        catch (Exception e) {
            LOGGER.error("There was a database error while onlining, could not complete successfully", e);
            // A DrasatorException propagates unchanged; any other exception is wrapped.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public String offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit) throws DrasatorException {
        // Soft offline; the hard form is chosen only through _offline's last parameter.
        return _offline(theDbName, theTime, theTimeUnit, false);
    }

    /**
     * In safe mode only the catalog flag is cleared and saved, since no databases are loaded.
     * Otherwise the cached database must be in state Online with the catalog flag set, and goes
     * offline with the given wait. Database exceptions are logged and rethrown as
     * DrasatorException, and security failures fire a failure-flagged Offline event.
     */
    private String _offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit, boolean theIsHardOffline) throws DrasatorException {
        try {
            assertReady();
            Preconditions.checkNotNull(theDbName);
            Preconditions.checkNotNull(theTimeUnit);
            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDbName);

            if (isSafeMode()) {
                if (!mSystemInfo.getInfo(theDbName).getOptions().get(DatabaseOptions.ONLINE)) {
                    throw new InvalidDatabaseStateException("The database " + theDbName + " is already offline");
                }

                mSystemInfo.set(theDbName, DatabaseOptions.ONLINE, false);
                mSystemInfo.save();

                mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

                return String.format("The database %s was successfully set offline.", theDbName);
            }

            final Database aDb = get(theDbName);

            ConnectableState aState = aDb.getState();

            if (!aState.equals(ConnectableStates.Online)) {
                throw new InvalidDatabaseStateException(String.format("Cannot offline. The database is %s.", aState));
            }

            if (!getOptions(theDbName).is(DatabaseOptions.ONLINE)) {
                LOGGER.debug("The database {} is already offline", theDbName);
                throw new InvalidDatabaseStateException("The database " + theDbName + " is already offline");
            }

            aDb.offline(theTime, theTimeUnit, theIsHardOffline);

            mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

            return String.format("The database %s was successfully set offline.", theDbName);
        }
        catch (DatabaseException e) {
            LOGGER.error(String.format("Setting the database %s offline failed", theDbName), e);
            throw new DrasatorException(String.format("Setting the database %s offline failed", theDbName));
        }
        catch (DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
                mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName, null, theFlags);
            }

            throw e;
        }
    }

    /**
     * Event-bus handler for hard offline events: marks the database offline in the catalog, fires
     * an Offline event and schedules an automatic online. Soft offline events are ignored, and the
     * security manager is bound to the thread only for the handler's duration.
     */
    @Subscribe
    public void respondToHardOffline(DatabaseOfflineEvent theEvent) {
        if (!theEvent.isHardOffline()) {
            return;
        }

        ThreadContext.bind(mSecurityManager);

        try {
            final String theDatabase = theEvent.getSource();
            LOGGER.warn(String.format("Received data consistency error for '%s', reinitializing the database.", theDatabase));
            try {
                mSystemInfo.set(theDatabase, DatabaseOptions.ONLINE, false);
            }
            catch (DrasatorException e) {
                LOGGER.error("Failed to mark database {} as offline during a hard offline after a fatal transaction failure.",
                             theDatabase, e);
                // A failed catalog update ends the handler, so no online is scheduled.
                throw e;
            }
            mEventNotifier.notifyListeners(KernelEventType.Offline, theDatabase);
            try {
                asyncOnline(get(theDatabase));
            }
            catch (DrasatorException e) {
                LOGGER.error("There was an unexpected error retrieving the database {} which set offlined, could not be brought online.",
                             theDatabase, e);
            }
        }
        finally {
            ThreadContext.unbindSecurityManager();
        }
    }

    /**
     * Schedules the Online job with the database name, this kernel and a super-user subject in its
     * data; the random id in the job and trigger names keeps repeated schedules for one database
     * from colliding.
     */
    private void asyncOnline(Database theDb) {
        final UUID aUUID = UUID.randomUUID();
        JobDetail aJob = JobBuilder.newJob(Online.class).withIdentity("job:kernel:" + aUUID + ":online:" + theDb.getName(), "kernel").build();

        aJob.getJobDataMap().put("db", theDb.getName());
        aJob.getJobDataMap().put("kernel", this);
        aJob.getJobDataMap().put("user", ShiroUtils.createSuperUser(mSecurityManager));

        // With the halving and cap below, a 30 s setting waits 10 s, an 8 s setting 4 s, and a
        // negative setting 0.
        long millis = mConfiguration.get(DrasatorConfiguration.CONSISTENCY_ERROR_ASYNC_ONLINE_DELAY).getMillis();
        // half the configured delay, capped at ten seconds
        millis = Math.min(Math.max(0L, millis / 2L), TimeUnit.SECONDS.toMillis(10L));

        Trigger aJobTrigger = TriggerBuilder.newTrigger().withIdentity("trigger:kernel:" + aUUID + ":online:" + theDb.getName(), "kernel")
                                          .startAt(new Date(System.currentTimeMillis() + millis))
                                          .forJob(aJob)
                                          .build();
        try {
            mScheduler.scheduleJob(aJob, aJobTrigger);
        }
        catch (SchedulerException e) {
            // A scheduling failure leaves the database offline until it is onlined by hand.
            LOGGER.error(String.format("Scheduling of automatic online of the database %s after recovery failed, requires manual online", theDb.getName()), e);
        }
    }

    /**
     * In safe mode every catalog name is returned; otherwise only the cached names the caller can
     * read or write.
     */
    @Override
    public Collection<String> list() throws DrasatorException {
        assertReady();
        Kernels.assertAuthenticated();

        if (isSafeMode()) {
            return mSystemInfo.list();
        }

        return mDbCache.keySet()
                       .stream()
                       .filter(Kernels::hasReadOrWritePerms)
                       .collect(Collectors.toList());
    }

    /**
     * Refuses properties outside MetaProperties.WRITABLE, applies the change through set, and
     * fires a SetOption event with database, property name and value text, null shown as "null".
     * Security failures fire the same event flagged Failure.
     */
    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        try {
            assertReady();

            Kernels.assertAuthenticated();

            if (!MetaProperties.WRITABLE.test(theProperty)) {
                throw new DrasatorException("Not allowed to change configuration option: " + theProperty.getName());
            }

            set(theDb, theProperty, theValue);

            mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, List.of(theDb, theProperty.getName(),  theValue == null ? "null" : theValue.toString()));
        }
        catch (DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
                mEventNotifier.notifyListeners(KernelEventType.SetOption, theDb, List.of(theDb, theProperty.getName(),  theValue == null ? "null" : theValue.toString()), theFlags);
            }

            throw e;
        }
    }

    /**
     * Synchronized so option changes apply one at a time. Needs write on the database metadata and
     * a valid value; setting online to its current value returns false with no change. Other
     * properties change on an online database only if they are config properties writable online;
     * in safe mode the database is marked offline for the change and back online afterwards.
     */
    private synchronized <T> boolean set(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, theDb);

        if (!theProperty.isValid(theValue)) {
            throw new DrasatorException("Invalid configuration option: " + theProperty + "=" + theValue);
        }

        IndexInfo theInfo = mSystemInfo.getInfo(theDb);

        if (theInfo == null) {
            throw UnknownDatabaseException.create(theDb);
        }

        boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
        boolean isChangingOnline = theProperty.equals(DatabaseOptions.ONLINE);
        boolean canChangeOnline = theProperty instanceof ConfigProperty && theProperty.isWritableOnline();

        if (isChangingOnline) {
            // theValue is a Boolean here, so equals compares it with the boxed isOnline.
            if (theValue.equals(isOnline)) {
                return false;
            }
        }
        else if (isOnline && !canChangeOnline) {
            if (!isSafeMode()) {
                throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theDb, theProperty, theValue));
            }
            else { // safe-mode and database is online, we need to set to offline before changing some properties
                mSystemInfo.set(theDb, DatabaseOptions.ONLINE, false);
            }
        }

        // Safe mode writes straight to storage: database properties to the catalog, saved only
        // when the value differs, and index properties into the database's index.metadata file.
        if (isSafeMode()) {
            if (theProperty.isDatabase()) {
                Metadata aOptions = theInfo.getOptions().copy();

                if (!theValue.equals(aOptions.get(theProperty))) {
                    mSystemInfo.set(theDb, theProperty, theValue);
                    mSystemInfo.save();
                }
            }
            else if (theProperty.isIndex()) {
                final Path metafile = mHome.toPath().resolve(theDb).resolve("index.metadata");
                try {
                    final IndexMetadata data = IndexMetadata.read(metafile);
                    data.getOptions().set(theProperty, theValue);
                    IndexMetadata.write(metafile, data);
                }
                catch (IOException theE) {
                    throw new DrasatorException(theE);
                }
            }

            // Restores the online flag cleared above.
            if (isOnline && !canChangeOnline && isSafeMode()) {
                mSystemInfo.set(theDb, DatabaseOptions.ONLINE, true);
            }

            return true;
        }

        final Database aDb = get(theDb);

        // The full option set with the new value is validated before the change is applied.
        aDb.validateConfiguration(aDb.getOptions().copy().set(theProperty, theValue));

        return aDb.setOption(theProperty, theValue);
    }

    /**
     * Returns the requested readable, non-server options that have a value, and fires a GetOption
     * event listing their names, or "*" when the request covers every known property. Security
     * failures fire the event flagged Failure.
     */
    @Override
    public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
        try {
            assertReady();

            Metadata aAllOptions = getAllOptions(theDb, false);
            Metadata result = filterMetaProperties(theDb, aAllOptions, theOptions);

            // True only when every known property is in the request.
            final boolean getAllOptions = (Iterables.all(MetaProperties.allProperties(), theOptions::contains));

            List<String> aList = Lists.newArrayList(theDb);
            if (getAllOptions) {
                aList.add("*");
            } else {
                theOptions.forEach(o -> aList.add(o.getName()));
            }
            mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aList);

            return result;
        }
        catch (DrasatorException e) {
            if (Kernels.isSecurityException(e)) {
                KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
                List<String> aNames = Lists.newArrayList(Iterables.concat(Collections.singleton(theDb), Iterables.transform(theOptions, MetaProperty::getName)));
                mEventNotifier.notifyListeners(KernelEventType.GetOption, theDb, aNames, theFlags);
            }

            throw e;
        }
    }

    /**
     * Tries the secure view, which requires read on the database metadata when a secure option is
     * present; when that is denied it returns the non-secure options instead of failing.
     */
    @Override
    public Metadata getAllOptions(String theDb) throws DrasatorException {
        try {
            return getAllOptions(theDb, true);
        }
        catch (final DrasatorAuthorizationException sae) {
            return getAllNonSecureOptions(theDb);
        }
    }

    /**
     * Requires read or write permission on the database and returns only the non-secure readable
     * options.
     */
    private Metadata getAllNonSecureOptions(String theDb) throws DrasatorException {
        Kernels.assertReadOrWritePerms(theDb);

        Metadata aAllOptions = getAllOptions(theDb, false);
        return filterMetaProperties(theDb, aAllOptions, NONSECURE_OPTIONS);
    }

    /**
     * Returns all of the options for the database.
     *
     * @param theDb       the name of the database of interest
     * @param theAssertSecure whether or not to ensure access security for each option parameter
     * @return the meta data
     * @throws DrasatorException
     */
    private Metadata getAllOptions(String theDb, boolean theAssertSecure) throws DrasatorException {
        assertReady();

        Kernels.assertAuthenticated();

        Metadata aAllOptions;

        // In safe mode databases are not loaded, so options come from the catalog entry combined
        // with the index.metadata file on disk.
        if (isSafeMode()) {
            IndexInfo theInfo = mSystemInfo.getInfo(theDb);

            if (theInfo == null) {
                throw new UnknownDatabaseException(String.format("%s does not exist", theDb));
            }

            Path metafile = mHome.toPath().resolve(theDb).resolve("index.metadata");

            try {
                IndexMetadata data = IndexMetadata.read(metafile);

                aAllOptions = MetaProperties.combine(data.getOptions(), theInfo.getOptions().immutable()).immutable();
            } catch (IOException theE) {
                // A missing or unreadable metadata file is wrapped in DrasatorException rather than
                // thrown as IOException.
                throw new DrasatorException(theE);
            }
        } else {
            aAllOptions = get(theDb).getOptions();
        }

        if (!theAssertSecure) {
            return aAllOptions;
        }

        // Filtering the options against themselves checks read permission once if any secure
        // option is present.
        return filterMetaProperties(theDb, aAllOptions, (Iterable) aAllOptions);
    }

    /**
     * Copies the values of readable, non-server properties from the requested set, resolving
     * defaults from the server configuration, and leaves out properties without a value. Read
     * permission on the database metadata is required once, at the first secure property; with
     * none, no check happens.
     */
    private Metadata filterMetaProperties(String theDb, Metadata aAllOptions, Iterable<MetaProperty<?>> theOptions) throws DrasatorAuthorizationException {
        Metadata aNewOptions = Metadata.create();

        // read permission on the database metadata is checked once, on the first secure option
        boolean isAsserted = false;

        for (MetaProperty<?> aProperty : theOptions) {
            if (aProperty.isReadable() && !aProperty.isServer()) {
                if (!isAsserted && aProperty.isSecure()) {
                    ShiroUtils.require(ActionType.READ, CoreResourceType.DATABASE_METADATA, theDb);

                    isAsserted = true;
                }

                Object aValue = aAllOptions.get(aProperty, mConfiguration);

                if (aValue != null) {
                    //noinspection unchecked
                    aNewOptions.set((MetaProperty) aProperty, aValue);
                }
            }
        }

        return aNewOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TxInfo> getTransactions(String theDb) {
        // Callers who are not super users see only their own transactions, through a filtered view
        // of the database's collection.
        Collection<TxInfo> aList = get(theDb).getTransactions();

        String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();

        if (!isSuperUser(aAuthenticatedUser)) {
            // Filter out the list to only show the user's transactions
            aList = Collections2.filter(aList, (theInfo) -> aAuthenticatedUser.equals(theInfo.getUser()));
        }

        return aList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DrasatorLicense getLicense() {
        return mLicense;
    }

    /**
     * Only super users may run it. The report gets every metric including per-database ones, a JVM
     * thread dump, and the options of each database the caller can list; any failure is wrapped.
     */
    @Override
    public File generateDiagnosticsReport(DiagnosticsReport theDiagnosticsReport) {
        // only superusers may create a diagnostics report
        ShiroUtils.requireSuperuser();

        try {
            Map<String, Object> aMetrics = currentStatus(true);
            // capture JVM thread dump
            aMetrics.put("jvm.threads", Metrics.jvmThreadDump(false));
            theDiagnosticsReport.setMetrics(aMetrics);

            // add database configs
            Map<String, Metadata> aDbConfigs = list().stream().collect(Collectors.toMap(Function.identity(), this::getOptions));
            theDiagnosticsReport.setDbConfigs(aDbConfigs);

            return theDiagnosticsReport.createZip();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public Path getLogs(Options theOptions) {
        // Needs read on the logs admin resource. The audit file and type settings are copied into
        // a copy of the caller's options, and event logs are flushed so the archive holds recent
        // entries.
        ShiroUtils.require(ActionType.READ, CoreResourceType.DBMS_ADMIN, "logs");

        try {
            Options options = theOptions.copy();

            if (mConfiguration.contains(LogOptions.LOG_AUDIT_FILE)) {
                options.set(LogOptions.LOG_AUDIT_FILE, mConfiguration.get(LogOptions.LOG_AUDIT_FILE));
            }

            if (mConfiguration.contains(LogOptions.LOG_AUDIT_TYPE)) {
                options.set(LogOptions.LOG_AUDIT_TYPE, mConfiguration.get(LogOptions.LOG_AUDIT_TYPE));
            }

            mEventLogs.forEach(KernelEventLog::flush);
            LogRetriever retriever = new LogRetriever(mHome.toPath(), options);

            return retriever.createZip();
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void setNodeSystemInfoKey(String variableName, String variableValue) {
        mSystemInfo.setSystemInfoKey(variableName, variableValue);
    }

    @Override
    public String getNodeSystemInfoKey(String variableName) {
        return mSystemInfo.getSystemInfoKey(variableName);
    }

    @Override
    public boolean isUserApiCall() {
        return true;
    }

    @Override
    public PasswordPolicyEnforcer getPasswordPolicyEnforcer() {
        return mPasswordPolicyEnforcer;
    }

    /**
     * A connection which checks the caller's permissions before delegating and finishes under a particular Subject
     */
    private final class KernelDbConnection extends DelegatingDatabaseConnection {

        private final Subject mSubject;

        /**
         * Timeouts from the database options at open time; read queries use the first, updates the
         * second.
         */
        private final Duration mQueryTimeout;

        private final Duration mUpdateQueryTimeout;

        private KernelDbConnection(DatabaseConnection theConnection, Subject theSubject,
                                   Duration theTimeout, Duration theUpdateTimeout) {
            super(theConnection);

            mSubject = theSubject;

            mQueryTimeout = theTimeout;

            mUpdateQueryTimeout = theUpdateTimeout;
        }

        /**
         * Closes through finishConnection, so a connection with a transaction stays open unless
         * shutdown has begun, and the subject is always logged out. Errors are logged, not thrown.
         */
        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {

            try {
                finishConnection(getTxId(), super.delegate(), mSubject);
            } catch (UnknownTransactionException e) {
                LOGGER.error("Transaction was active, but not current", e);
            } catch (DrasatorException e) {
                LOGGER.error("There was an error closing a connection", e);
            }

        }

        /**
         * Transaction control needs read or write permission, checked on each call so that a
         * revoked permission takes effect on connections already open.
         */
        @Override
        public void rollback() throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            super.rollback();
        }

        @Override
        public CommitResult commit() throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            return super.commit();
        }

        @Override
        public void begin() throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            super.begin();
        }

        @Override
        public void begin(UUID theTxId, boolean writeable) throws DrasatorException {
            Kernels.assertReadOrWritePerms(getName());

            super.begin(theTxId, writeable);
        }

        /**
         * Each data change needs write permission, checked on every call.
         */
        @Override
        public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.remove(theSource);
        }

        @Override
        public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.clearContext(theRes);
        }

        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.clearAll();
        }

        @Override
        public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            Kernels.assertWritePerms(getName());

            super.add(theSource);
        }

        /**
         * Wraps the parsed query by kind: updates get a write-checking wrapper and the update
         * timeout, reads a read-checking wrapper and the read timeout, and any other kind is
         * rejected. The result is registered with the query manager; unless timeout override is on
         * or the caller is a super user, it is wrapped so later timeout changes are ignored.
         */
        @Override
        public <T> Query createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Query<T> aQuery = super.createQuery(theID, theQuery, theBaseURI);

            Duration aQueryTimeout = mQueryTimeout;

            if (aQuery instanceof UpdateQuery) {
                aQuery = (Query<T>) new SecuredUpdateQuery((UpdateQuery) aQuery, getName());

                aQueryTimeout = mUpdateQueryTimeout;
            } else if (aQuery instanceof ReadQuery) {
                aQuery = new SecuredReadQuery<>((ReadQuery) aQuery, getName());
            } else {
                throw new DrasatorException("Unsupported query type: " + ReadQuery.class.getSimpleName());
            }

            String aUser = ShiroUtils.getAuthenticatedUsername();

            // The reasoning schema from the connection properties is recorded with the monitored
            // query.
            String aReasoningSchema = getConnectionProperties().get(ConnectionContext.REASONING_SCHEMA);

            Query<?> aMonitorable = MonitoredQuery.create(
                aQuery,
                delegate(),
                mQueryManager,
                aUser,
                getName(),
                aReasoningSchema,
                aQueryTimeout.getMillis()
            );

            if (mConfiguration.get(DrasatorConfiguration.QUERY_TIMEOUT_OVERRIDE) || ShiroUtils.isSuperUser()) {
                return aMonitorable;
            }

            return (aMonitorable instanceof UpdateQuery)
                ? withImmutableTimeout(((UpdateQuery) aMonitorable))
                : withImmutableTimeout(((ReadQuery) aMonitorable));
        }

        /**
         * Checks write permission, builds the query through createQuery, and rejects anything that
         * is not an update.
         */
        @Override
        public UpdateQuery update(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertWritePerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof UpdateQuery) {
                return (UpdateQuery) aQuery;
            }

            throw new UnknownQuery("Attempting to create an UPDATE query, but one was not provided");
        }

        /**
         * The read accessors check read permission and then the parsed form, so SELECT text passed
         * to ask is rejected as UnknownQuery.
         */
        @Override
        public ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isAsk()) {
                return (ReadQuery<BooleanQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create an Ask query, but one was not provided");
        }

        @Override
        public ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isGraph()) {
                return (ReadQuery<GraphQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a graph query, but one was not provided");
        }

        @Override
        public ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());

            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isSelect()) {
                return (ReadQuery<SelectQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a select query, but one was not provided");
        }

        @Override
        public ReadQuery<PathQueryResult> paths(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            Kernels.assertReadPerms(getName());
            Query<?> aQuery = createQuery(theID, theQuery, theBaseURI);

            if (aQuery instanceof ReadQuery && ((ReadQuery<?>) aQuery).isPath()) {
                return (ReadQuery<PathQueryResult>) aQuery;
            }

            throw new UnknownQuery("Attempting to create a path query, but one was not provided");
        }
    }

    /**
     * Connection wrapper that fires an event after each successful data change or transaction
     * step, and a failure-flagged event for security errors. Open and close events are fired only
     * when start and end events are enabled.
     */
    private class NotifyingDatabaseConnection extends DelegatingDatabaseConnection {

        NotifyingDatabaseConnection(DatabaseConnection theConnection) {
            super(theConnection);

            if (mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                mEventNotifier.notifyListeners(KernelEventType.ConnectionOpen, theConnection.getName());
            }
        }

        @Override
        public void add(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.add(theSource);

                mEventNotifier.notifyListeners(KernelEventType.DataAdd, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataAdd);
            }
        }

        @Override
        public void remove(StatementSource theSource) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.remove(theSource);

                mEventNotifier.notifyListeners(KernelEventType.DataRemove, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemove);
            }
        }

        @Override
        public void begin() throws DatabaseException, DrasatorSecurityException {
            // begin without an id starts a writable transaction with a random id, so the TxBegin
            // event always carries an id.
            begin(UUID.randomUUID(), true);
        }

        @Override
        public void begin(final UUID txId, boolean writeable) throws DatabaseException, DrasatorSecurityException {
            try {
                super.begin(txId, writeable);

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxBegin).db(delegate().getName()).value(txId.toString()).create());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxBegin);
            }
        }

        @Override
        public void clearAll() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearAll();

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveAll, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemoveAll);
            }
        }

        @Override
        public void clearContext(Resource theRes) throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            try {
                super.clearContext(theRes);

                mEventNotifier.notifyListeners(KernelEventType.DataRemoveContext, delegate().getName(), delegate().getTxId().toString());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.DataRemoveContext);
            }
        }

        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {
            KernelEvent<?> aEvent = null;
            // The open state is read before closing, so a close event is fired only for a
            // connection that was open.
            boolean isOpen = isOpen();

            if (isOpen && mConfiguration.get(DrasatorConfiguration.LOGGING_CONNECTION_START_END_EVENTS_ENABLED)) {
                aEvent = Kernels.event(KernelEventType.ConnectionClose).db(delegate().getName()).create();
            }

            try {
                super.close();
            } finally {
                // The close event is fired even when the close throws.
                if (aEvent != null) {
                    mEventNotifier.notifyListeners(aEvent);
                }
            }
        }

        @Override
        public CommitResult commit() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            // The transaction id is read before the call, so the event can report it afterwards.
            UUID aId = delegate().getTxId();

            try {
                CommitResult aResult = super.commit();

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxCommit)
                                                    .db(delegate().getName())
                                                    .value(new LoggedCommitResult(aId.toString(), aResult.getAdded(), aResult.getRemoved()))
                                                    .create()
                );

                return aResult;
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxCommit);
            }
        }

        @Override
        public void rollback() throws DatabaseException, DatabaseConsistencyException, DrasatorSecurityException {
            UUID aId = delegate().getTxId();

            try {
                super.rollback();

                mEventNotifier.notifyListeners(Kernels.event(KernelEventType.TxRollback).db(delegate().getName()).value(aId.toString()).create());
            } catch (Exception e) {
                throw propagateException(e, KernelEventType.TxRollback);
            }
        }

        /**
         * Fires a Failure event for security errors, then rethrows cancellation, database,
         * consistency and security exceptions as they are and wraps anything else in
         * DatabaseException. Returning the exception type lets callers write throw
         * propagateException(...).
         */
        private DatabaseException propagateException(Throwable e, KernelEventType eventType)
                throws DatabaseException,
                DatabaseConsistencyException,
                DrasatorSecurityException,
                CancellationException {
            if (Kernels.isSecurityException(e)) {
                mEventNotifier.notifyListeners(eventType, delegate().getName(), delegate().getTxId(), KernelEvent.Flags.Failure);
            }

            Throwables.throwIfInstanceOf(e, CancellationException.class);
            Throwables.throwIfInstanceOf(e, DatabaseException.class);
            Throwables.throwIfInstanceOf(e, DatabaseConsistencyException.class);
            Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
            throw new DatabaseException(e);
        }

        @Override
        public UUID getTxId() {
            return delegate().getTxId();
        }
    }

    /**
     * An Event notifying version of the DrasatorSecurityManager
     * <p>
     * Wraps the delegate {@link SecurityManager} to fire {@link KernelEventType}s
     */
    private static final class NotifyingSecurityManager extends ForwardingObject implements DrasatorSecurityManager, Refreshable {

        private final DrasatorSecurityManager mSSM;

        private final KernelEventNotifier mEventNotifier;

        public NotifyingSecurityManager(DrasatorSecurityManager theSystemSecurityManager, KernelEventNotifier theEventNotifier) {
            mSSM = theSystemSecurityManager;
            mEventNotifier = theEventNotifier;
        }


        @Override
        protected DrasatorSecurityManager delegate() {
            return mSSM;
        }

        /**
         * Refresh passes through only when the delegate is Refreshable; otherwise nothing happens.
         */
        @Override
        public void refresh() throws SecurityManagerException {
            if (mSSM instanceof Refreshable) {
                ((Refreshable) mSSM).refresh();
            }
        }


        /**
         * Each method here calls the delegate, then fires an event with the user, role or
         * permission involved; a DrasatorSecurityException instead fires the same event flagged
         * Failure and is rethrown.
         */
        @Override
        public void changePassword(String theUsername, char[] theCurrentPassword, char[] theNewPassword) throws DrasatorSecurityException, IllegalArgumentException {
            try {
                mSSM.changePassword(theUsername, theCurrentPassword, theNewPassword);

                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public void deleteUser(String theUsername) throws DrasatorSecurityException {
            try {
                mSSM.deleteUser(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.DeleteUser, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public Collection<String> getAllUsers() throws DrasatorSecurityException {
            try {
                Collection<String> aResult = mSSM.getAllUsers();

                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null);

                return aResult;
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.ListUsers, null, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public Collection<String> getUserRoles(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<String> aRoles = mSSM.getUserRoles(theUsername);

                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername);

                return aRoles;
            } catch (DrasatorSecurityException e) {
                mEventNotifier.notifyListeners(KernelEventType.GetUserRoles, null, theUsername, KernelEvent.Flags.Failure);
                throw e;
            }
        }

        @Override
        public boolean isSuperUser(String theUsername) throws DrasatorSecurityException {
            try {
                boolean aResult = mSSM.isSuperUser(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetSuperStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public boolean isUserEnabled(String theUsername) throws DrasatorSecurityException {
            try {
                boolean aResult = mSSM.isUserEnabled(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetEnabledStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void setUserEnabled(String theUsername, boolean theEnabled) throws DrasatorSecurityException {
            try {
                mSSM.setUserEnabled(theUsername, theEnabled); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.SetEnabledStatus, null, Lists.newArrayList(theUsername, Boolean.toString(theEnabled)), theFlags);
                throw e;
            }
        }

        @Override
        public boolean isUserAutoCreated(String theUsername) {
            try {
                boolean aResult = mSSM.isUserAutoCreated(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetAutoCreatedStatus, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetAutoCreatedStatus, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void setUserRoles(String theUserName, Collection<String> theRoles) throws DrasatorSecurityException {
            try {
                mSSM.setUserRoles(theUserName, theRoles); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles,
                                                     null,
                                                     Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.SetUserRoles,
                                                     null,
                                                     Lists.newArrayList(Iterables.concat(Collections.singleton(theUserName), theRoles)),
                                                     theFlags);
                throw e;
            }
        }

        @Override
        public void addRole(String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addRole(theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public void deleteRole(String theRole, boolean isForce) throws DrasatorSecurityException {
            try {
                mSSM.deleteRole(theRole, isForce); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.DeleteRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<String> getAllRoles() throws DrasatorSecurityException {
            try {
                Collection<String> aRoles = mSSM.getAllRoles(); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null);
                return aRoles;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.ListRoles, null, null, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<String> getUsersWithRole(String theRole) throws DrasatorSecurityException {
            try {
                Collection<String> aUsers = mSSM.getUsersWithRole(theRole);
                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole);
                return aUsers;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetUsersWithRole, null, theRole, theFlags);
                throw e;
            }
        }

        @Override
        public void addRolePerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addRolePerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionGrant, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public void addUserPerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.addUserPerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, thePermission, theFlags);
                throw e;
            }
        }

        /**
         * Permissions are recorded as the delegate consumes the stream, so on failure only those
         * already read get failure events.
         */
        @Override
        public void addPermissions(Stream<Permission> thePermissions) throws DrasatorSecurityException {
            List<Permission> aPermissions = Lists.newArrayList();
            try {
                mSSM.addPermissions(thePermissions.peek(aPermissions::add)); // DELEGATION //
                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                aPermissions.forEach(p -> mEventNotifier.notifyListeners(KernelEventType.UserPermissionGrant, null, p, theFlags));
                throw e;
            }
        }

        /**
         * The event type depends on the subject: "*" is a wildcard revoke, a user subject a user
         * revoke, anything else a role revoke. A SecurityManagerException also fires the failure
         * event and is rethrown unchecked.
         */
        @Override
        public void deletePermission(Permission thePermission) throws DrasatorSecurityException {
            KernelEventType aType;
            if (thePermission.getSubject().equals("*")) {
                aType = KernelEventType.WildcardPermissionRevoke;
            }
            else if (thePermission.getSubjectType() == CoreResourceType.USER) {
                aType = KernelEventType.UserPermissionRevoke;
            }
            else {
                aType = KernelEventType.RolePermissionRevoke;
            }
            try {
                mSSM.deletePermission(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(aType, null, thePermission);
            } catch (DrasatorSecurityException | SecurityManagerException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(aType, null, thePermission, theFlags);
                Throwables.throwIfInstanceOf(e, DrasatorSecurityException.class);
                throw Throwables.propagate(e);
            }
        }

        @Override
        public void deleteRolePerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteRolePerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.RolePermissionRevoke, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public void deleteUserPerm(Permission thePermission) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserPerm(thePermission); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.UserPermissionRevoke, null, thePermission, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<Permission> getEffectiveUserPerms(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getEffectiveUserPerms(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetEffectiveUserPermissions, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public Collection<Permission> getRolePerms(String theRole) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getRolePerms(theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetRolePermissions, null, theRole, theFlags);
                throw e;
            }
        }

        /**
         * The resource-name pattern lookup fires no event.
         */
        @Override
        public Pattern getValidResourceNamePattern() throws DrasatorSecurityException {
            return mSSM.getValidResourceNamePattern(); // DELEGATION //
        }

        @Override
        public Collection<Permission> getUserPerms(String theUsername) throws DrasatorSecurityException {
            try {
                Collection<Permission> aResult = mSSM.getUserPerms(theUsername); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername);
                return aResult;
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.GetUserPermissions, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void addUser(String theUsername, boolean theSuperuser, char[] thePassword) throws DrasatorSecurityException {
            try {
                mSSM.addUser(theUsername, theSuperuser, thePassword); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void addUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
            try {
                mSSM.addUserRole(theUsername, theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
                throw e;
            }
        }

        @Override
        public void deleteUserRole(String theUsername, String theRole) throws DrasatorSecurityException {
            try {
                mSSM.deleteUserRole(theUsername, theRole); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole));
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.DeleteUserRole, null, Lists.newArrayList(theUsername, theRole), theFlags);
                throw e;
            }
        }

        @Override
        public void addUser(String theUsername, boolean theSuperuser, PasswordData thePwMetadata) {
            try {
                mSSM.addUser(theUsername, theSuperuser, thePwMetadata); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.AddUser, null, theUsername, theFlags);
                throw e;
            }
        }

        @Override
        public void changeUserPassword(String theUsername, char[] theCurrentPassword, PasswordData thePwMetadata) {
            try {
                mSSM.changeUserPassword(theUsername, theCurrentPassword, thePwMetadata); // DELEGATION //
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername);
            } catch (DrasatorSecurityException e) {
                KernelEvent.Flags[] theFlags = {KernelEvent.Flags.Failure};
                mEventNotifier.notifyListeners(KernelEventType.ChangePassword, null, theUsername, theFlags);
                throw e;
            }
        }
    }

    /**
     * Any exception counts as not a super user. Each call goes through the event-firing manager,
     * so it fires a GetSuperStatus event.
     */
    private boolean isSuperUser(String theUser) {
        try {
            return mSecuredSecurityManager.isSuperUser(theUser);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Healthy means start has completed.
     */
    @Override
    public boolean isHealthy() {
        return mReady;
    }

    /**
     * Tells a kernel whose initialize has begun but not finished apart from one that was never
     * initialized.
     */
    private void assertReady() {
        if (!mReady) {
            String msg = mInitialized ? "Kernel is initializing" : "Kernel is not initialized";
            throw new DrasatorException(msg);
        }
    }

    /**
     * Returns the {@link ServiceRegistry}
     */
    @Override
    public ServiceRegistry getServiceRegistry() {
        return mServiceRegistry;
    }

    /**
     * A {@link StoredQueries} implementation which verifies the permissions of the logged in user.
     */
    private class SecureStoredQueries implements StoredQueries {

        /**
         * The delegate is the catalog's stored-query store, read when this facade is built.
         */
        private final StoredQueries delegate = mSystemInfo.getStoredQueries();

        @Override
        public void clear() {
            // Needs delete on all stored queries. Removal events are built from the kernel's
            // facade before clearing and fired afterwards, and that facade's iterator applies its
            // read filter.
            ShiroUtils.require(ActionType.DELETE, CoreResourceType.STORED_QUERY, "*");
            Set<KernelEvent<Object>> removalEvents = Streams.stream(mStoredQueries).map(query->Kernels.event(KernelEventType.StoredQueryRemoved).value(query).create()).collect(Collectors.toSet());
            delegate.clear();
            removalEvents.forEach(mEventNotifier::notifyListeners);
        }

        /**
         * Creators may act on their own queries; anyone else needs the action on all stored
         * queries. The stored query is looked up by name, so an unknown name raises
         * QueryNotFoundException.
         */
        private void assertUserCanPerformActionOnQuery(String user, ActionType action, StoredQuery query) throws DrasatorAuthorizationException, QueryNotFoundException {
            StoredQuery existingQuery = delegate.get(query.getName());
            if(!user.equals(existingQuery.getCreator()))
                ShiroUtils.require(action, CoreResourceType.STORED_QUERY, "*");
        }
        
        private void assertUserCanCreateQuery(String user, StoredQuery query) throws DrasatorAuthorizationException {
            // If given specific database, check that user has WRITE permission for that database
            // Or CREATE_QUERY permission for that database
            // If no database is given, check that the user has CREATE_QUERY permission for _at least one_ database
            // Or CREATE_QUERY permission for all databases
            if(query.getDatabase().equals("*")){
                // For a query on all databases, the first catalog database where the user has
                // metadata write or stored-query create permission is enough; only when none
                // passes is create on all stored queries required, and that check throws.
                for(String dbName : mSystemInfo.list()){
                    try{
                        ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, dbName);
                        return;
                    }
                    catch(DrasatorAuthorizationException e){
                        try{
                            ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, dbName);
                            return;
                        }
                        catch(DrasatorAuthorizationException e1){
                            // ignore
                        }
                    }
                }
                ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, "*");
            }
            else{
                try{
                    ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATABASE_METADATA, query.getDatabase());
                }
                catch(DrasatorAuthorizationException e){
                    ShiroUtils.require(ActionType.CREATE, CoreResourceType.STORED_QUERY, query.getDatabase());
                }
            }
        }

        /**
         * A specific database must exist, cached and catalogued.
         */
        private void assertQueryDbValid(StoredQuery query) throws DrasatorException {
            String aDb = query.getDatabase();
            if (!aDb.equals("*")) {
                assertDbExists(aDb);
            }
        }

        @Override
        public void add(StoredQuery query) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            assertUserCanCreateQuery(aAuthenticatedUser, query);
            assertQueryDbValid(query);
            delegate.add(query); // DELEGATION //
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryAdded, null, query);
        }

        /**
         * Updating an unknown query falls back to the creation checks and then to adding it.
         */
        @Override
        public void update(StoredQuery query) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            try {
                assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.WRITE, query);
            }
            catch (QueryNotFoundException e) {
                // Query doesn't exist - check if user can make this query
                assertUserCanCreateQuery(aAuthenticatedUser, query);
            }
            assertQueryDbValid(query);
            try {
                delegate.update(query); // DELEGATION //
            }
            catch (QueryNotFoundException e) {
                delegate.add(query); // DELEGATION //
            }
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryUpdated, null, query);
        }

        @Override
        public void remove(String name) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            StoredQuery query = delegate.get(name);
            assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.DELETE, query);
            delegate.remove(name); // DELEGATION //
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryRemoved, null, query);
        }

        /**
         * Reported as removal of the old query followed by addition under the new name.
         */
        @Override
        public void rename(String oldName, String newName) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            StoredQuery query = delegate.get(oldName);
            assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.WRITE, query);
            delegate.rename(oldName, newName); // DELEGATION //
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryRemoved, null, query);
            mEventNotifier.notifyListeners(KernelEventType.StoredQueryAdded, null, query.withName(newName));
        }

        /**
         * Shared queries are readable by any authenticated user; others need ownership or read on
         * all stored queries.
         */
        @Override
        public StoredQuery get(String name) throws DrasatorException {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            StoredQuery query = delegate.get(name);
            if(!query.isShared()){
                assertUserCanPerformActionOnQuery(aAuthenticatedUser, ActionType.READ, query);
            }
            return query;
        }

        /**
         * Users with read on all stored queries get the full iterator; others only shared queries
         * and their own.
         */
        @Override
        public Iterator<StoredQuery> iterator() {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            Iterator<StoredQuery> i = delegate.iterator();
            try {
                ShiroUtils.require(ActionType.READ, CoreResourceType.STORED_QUERY, "*");
            }
            catch (DrasatorAuthorizationException e) {
                // filter to only return shared queries, or those that belong to the user
                i = Iterators.filter(i, query->query.isShared() || query.getCreator().equals(aAuthenticatedUser));
            }
            return i;
        }

        @Override
        public Iterable<StoredQuery> list(Optional<String> db) {
            final String aAuthenticatedUser = Kernels.assertAuthenticatedUsername();
            Iterable<StoredQuery> i = delegate.list(db);
            try {
                ShiroUtils.require(ActionType.READ, CoreResourceType.STORED_QUERY, "*");
            }
            catch (DrasatorAuthorizationException e) {
                // filter to only return shared queries, or those that belong to the user
                i = Iterables.filter(i, query->query.isShared() || query.getCreator().equals(aAuthenticatedUser));
            }
            return i;
        }

    }


	/**
	 * Holds parsed stored functions in a map keyed by lower-cased name, backed by the catalog
	 * store. The registry view resolves stored functions first, then built-ins, and iterates
	 * built-ins followed by stored ones. Every change needs the action on all resources.
	 */
	private class SecureStoredFunctions implements StoredFunctions {

		private final StoredFunctions mDelegate;

		private final FunctionRegistry mBuiltins;

		/**
		 * Each name of a definition maps, lower-cased, to the same definition.
		 */
		private final Map<String, StoredFunctionDefinition> mFunctions;

		private final FunctionRegistry mRegistryView;

		private SecureStoredFunctions() {
			mDelegate = mSystemInfo.getStoredFunctions();
			mBuiltins = FunctionRegistry.Instance;
			mFunctions = Maps.newHashMap();
			mRegistryView = new FunctionRegistry() {
				@Override
				public FunctionDefinition get(String theURI) {
					// The URI is lower-cased for the stored map but passed unchanged to the
					// built-ins.
					FunctionDefinition aDefn = mFunctions.get(theURI.toLowerCase());
					if (aDefn == null) {
						aDefn = mBuiltins.get(theURI);
					}
					return aDefn;
				}

				@Override
				public Iterator<FunctionDefinition> iterator() {
					return Iterators.concat(mBuiltins.iterator(), mFunctions.values().iterator());
				}
			};
			// All stored definitions are joined with newlines and parsed as one text; a parse
			// failure is logged and leaves the map empty.
			String functions = Joiner.on("\n").join(Iterables.transform(mDelegate, StoredFunction::getDefinition));
			if (functions.length() > 0) {
				try {
					internalLoad(functions);
				}
				catch (Exception theE) {
					LOGGER.warn("Failed to load stored functions", theE);
				}
			}
		}
		private void assertCanPerformActionOnFunctions(ActionType action) throws DrasatorAuthorizationException {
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
			// Parses and indexes the definitions first; nothing is added to the store when parsing
			// fails.
			assertCanPerformActionOnFunctions(ActionType.WRITE);
			List<StoredFunctionDefinition> aFunctions = internalLoad(definitions);
			for (StoredFunctionDefinition aFunction : aFunctions) {
				mDelegate.add(aFunction);
			}
		}

		/**
		 * Parses the text as function definitions, applies string escapes, a fixed base IRI,
		 * prefix declarations and blank-node variables, then plans each definition against the
		 * registry view so definitions can call existing functions. Syntax errors become
		 * QueryParseException.
		 */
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
			PlanContext aPlanContext = PlanContext.builder().set(Plans.FUNCTION_REGISTRY, mRegistryView).build();
			QueryParserImpl.GeneratePlan aGenerator = new QueryParserImpl.GeneratePlan(aPlanContext, theVarInfoBuilder);
			StringEscapesProcessor.process(aSequence);
			BaseDeclProcessor.process(aSequence, "http://api.drasator.com/");
			PrefixDeclProcessor.process(aSequence, aPrefixes);
			BlankNodeVarProcessor.process(aSequence);
			for (ASTFunctionDefinition aDefn : aSequence.jjtGetChildren(ASTFunctionDefinition.class)) {
				aGenerator.visit(aDefn, null);
			}
			return aGenerator.getLocalFunctions();
		}

		/**
		 * Synchronized so concurrent loads do not interleave their map updates; each name of each
		 * definition is indexed.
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
			// Looks the function up by any of its names, removes all of its names from the map,
			// and removes it from the store by its main name; an unknown name throws
			// FunctionNotFoundException.
			assertCanPerformActionOnFunctions(ActionType.DELETE);
			StoredFunctionDefinition aDefn = mFunctions.remove(normalize(name));
			if (aDefn == null) {
				throw new FunctionNotFoundException("Stored function not found: " + name);
			}
			for (String aName : aDefn.getNames()) {
				mFunctions.remove(normalize(aName));
			}
			mDelegate.remove(aDefn.getName());
		}

		@Override
		public StoredFunction get(String name) throws DrasatorException {
			// Reads only the in-memory map, not the store.
			StoredFunction aFunction = mFunctions.get(normalize(name));
			if (aFunction == null) {
				throw new FunctionNotFoundException("Stored function not found: " + name);
			}
			return aFunction;
		}

		@Override
		public Iterator<StoredFunction> iterator() {
			// Iterates the catalog store, not the parsed map.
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
			// The job needs the database name, the kernel and a subject in its data; a missing
			// name fails the job.
			JobDataMap theMap = theContext.getJobDetail().getJobDataMap();

			final String aDb = theMap.getString("db");

			final DrasatorKernel kernel = (DrasatorKernel) theMap.get("kernel");

			if (aDb == null) {
				throw new JobExecutionException("Cannot execute a job without a db name");
			}
			// The kernel's security manager is bound for the run and unbound at the end.
			ThreadContext.bind(kernel.getSecurityManager());
			final Subject aSubject = (Subject)theMap.get("user");
		  try {
			ShiroUtils.executeAs(aSubject, () -> {
				LOGGER.info(String.format("Setting the database %s online", aDb));

				String aUser = aSubject.getPrincipal() != null ? aSubject.getPrincipal().toString() : null;
				try (ProcessMonitor aMonitor = kernel.getProcessManager().createMonitor(ProcessType.Online, null, aDb, aUser)) {
					kernel.get(aDb).online(aMonitor);

					// The catalog flag is set only after the database itself is online.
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

		/**
		 * Read permission is checked at execution time, not only at creation; a denial fires a
		 * Query failure event and becomes QueryExecutionFailure.
		 */
		@Override
		public T execute() throws QueryExecutionFailure {
		   try {
			  Kernels.assertReadPerms(mDb);
			  return super.execute();
		   }
		   catch (DrasatorAuthenticationException | DrasatorAuthorizationException e) {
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

	/**
	 * Checks write permission whenever the update is executed or explained; a denial becomes
	 * QueryExecutionFailure.
	 */
	private class SecuredUpdateQuery extends DelegatingUpdateQuery {
		private final String mDb;

		private SecuredUpdateQuery(UpdateQuery theQuery, String theDb) {
			super(theQuery);
			mDb = theDb;
		}

		@Override
		public Void execute() throws QueryExecutionFailure {
			// The no-argument execute uses a no-op end callback.
			return execute(OnQueryEnd.noop());
		}

		@Override
		public Void execute(OnQueryEnd onEnd) throws QueryExecutionFailure {
			try {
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
		 * Definitions for keys that older catalogs may hold, built here only so the upgrade can
		 * read or remove them.
		 */
		private final ConfigProperty<String> DEPRECATED_LAST_COMMITTED_TX = MetaProperty.config("transaction.last", String.class).database().temporary().build();
		private final ConfigProperty<Boolean> OBSOLETE_TRANSACTION_LOGGING_LINUX_DIRECT_IO_DISABLED = MetaProperty.config("transaction.logging.linux_direct_io.disable", Boolean.class).database().temporary().build();
		private final ConfigProperty<Boolean> OBSOLETE_QUERY_PP_CONTEXTS = MetaProperty.config("query.pp.contexts", Boolean.class).database().temporary().build();

		// Metadata changes per database, kept to be persisted after the upgrade.
		private final Map<String, Metadata> mMetadataChanges = Maps.newHashMap();
		/**
		 * From AUTO_UPGRADE for the kernel, or forced true for restores.
		 */
		private final boolean isEnabled;

		MetadataUpgrade(final DrasatorConfiguration theConfig) {
			this(theConfig.get(DrasatorConfiguration.AUTO_UPGRADE));
		}

		MetadataUpgrade(boolean theIsEnabled) {
			this.isEnabled = theIsEnabled;
		}

		/**
		 * Upgrades one database's catalog metadata from version 3 or below. It fails when upgrades
		 * are disabled, drops obsolete keys and the modification time, turns the old
		 * last-transaction text into a UUID queued as a change when it differs, stores label
		 * properties as a list, and records the queued changes under the database name.
		 */
		@Override
		public Metadata apply(final Integer theVersion, final Metadata theMetadata) {
			if (!isEnabled) {
				throwUpgradeDisabledException();
			}

			// Versions above 3 fail with IllegalArgumentException.
			Preconditions.checkArgument(theVersion <= 3, "System catalog cannot be upgraded from version %s", theVersion);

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
				// A malformed transaction string throws IllegalArgumentException from
				// UUID.fromString.
				final UUID lastTxUUID = UUID.fromString(aLastTx);
				if (!lastTxUUID.equals(theMetadata.get(IndexOptions.LAST_COMMITTED_TX))) {
					aMetadata.set(IndexOptions.LAST_COMMITTED_TX, lastTxUUID);
				}
			}

			// store the label properties as a List
			Collection<IRI> old = theMetadata.get(DatabaseOptions.LABEL_PROPERTIES);
			// A collection that is not a list, such as a set, is copied into an immutable list in
			// its iteration order.
			List<IRI> labelProps = (old instanceof List)?(List<IRI>)old:List.copyOf(old);
			aUpgradedMetadata.set(DatabaseOptions.LABEL_PROPERTIES, labelProps);

			final String aName = theMetadata.get(DatabaseOptions.NAME);

			// An entry is recorded for each upgraded database even without changes, so
			// upgradeIndexMetadata visits each one.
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

	/**
	 * Gives kernel actions access to the kernel's configuration, catalog, process manager,
	 * database cache and notifier, with a security context fixed per action.
	 */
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
			// Removes the database from the cache without closing it.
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

	/**
	 * Wraps a query so later timeout calls are ignored, keeping the timeout set when it was
	 * created.
	 */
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
			// Returns itself without changing the timeout.
			return this;
		}
	}

	private static final class ImmutableTimeoutUpdateQuery extends DelegatingUpdateQuery {

		protected ImmutableTimeoutUpdateQuery(UpdateQuery theQuery) {
			super(theQuery);
		}

		@Override
		public UpdateQuery timeout(long theTimeout) {
			return this;
		}
	}

	/**
	 * A process manager that shows users other than super users only their own processes, and lets them cancel
	 * only those.
	 */
	private static final class SecuredProcessManager implements KernelProcessManager {

		private final KernelProcessManager mDelegate;

		private final Predicate<String> mIsSuperUser;

		SecuredProcessManager(final KernelProcessManager theDelegate, final Predicate<String> theIsSuperUser) {
			mDelegate = theDelegate;
			mIsSuperUser = theIsSuperUser;
		}

		/**
		 * The processes the authenticated user may see
		 */
		private Predicate<ProcessInfo> visible() {
			// The authenticated user is read on every call, so the filter follows whoever is bound
			// to the thread.
			final String aUser = ShiroUtils.getAuthenticatedUsername();
			return mIsSuperUser.test(aUser)
			       ? p -> true
			       : p -> aUser.equals(p.getUser());
		}

		@Nonnull
		@Override
		public Collection<ProcessInfo> getAllProcesses(final Options theOptions) throws DrasatorException {
			return mDelegate.getAllProcesses(theOptions).stream()
			                .filter(visible())
			                .collect(Collectors.toList());
		}

		@Override
		public void filterProcesses(final Predicate<ProcessInfo> theFilter, final Consumer<ProcessInfo> theSink) {
			// The visibility check runs before the caller's filter.
			mDelegate.filterProcesses(visible().and(theFilter), theSink);
		}

		@Nonnull
		@Override
		public ProcessInfo getProcess(final String theID) throws DrasatorException {
			final ProcessInfo aProcess = mDelegate.getProcess(theID);
			// the processes of other users are not known to this user
			if (!visible().test(aProcess)) {
				throw ProcessNotFoundException.create(theID);
			}
			return aProcess;
		}

		@Override
		public void cancelProcess(final String theID) throws DrasatorException {
			// getProcess throws for processes the caller cannot see, so cancelling another user's
			// process fails as if it did not exist.
			getProcess(theID);
			mDelegate.cancelProcess(theID);
		}

		@Override
		public void registerListener(final ProcessListener theListener) {
			mDelegate.registerListener(theListener);
		}

		@Override
		public CancellationManager getCancellationManager() {
			return mDelegate.getCancellationManager();
		}

		@Override
		public String getKernelId() {
			return mDelegate.getKernelId();
		}

		@Override
		public MonitorBuilder create(final ProcessType theType) {
			// Creating monitors is not filtered by user.
			return mDelegate.create(theType);
		}

		@Nonnull
		@Override
		public ProcessMonitor createMonitor(final CancelCheck theCheck, final ProcessType theType, final String theExternalID, final String theDB, final String theUser) {
			return mDelegate.createMonitor(theCheck, theType, theExternalID, theDB, theUser);
		}

		@Override
		public void close() {
			mDelegate.close();
		}
	}

	/**
	 * A query manager that shows users other than super users only their own queries, and lets them kill only
	 * those.
	 */
	private static final class SecuredQueryManager implements KernelQueryManager {

		private final KernelQueryManager mDelegate;

		private final Predicate<String> mIsSuperUser;

		SecuredQueryManager(final KernelQueryManager theDelegate, final Predicate<String> theIsSuperUser) {
			mDelegate = theDelegate;
			mIsSuperUser = theIsSuperUser;
		}

		/**
		 * The queries the authenticated user may see
		 */
		private Predicate<QueryInfo> visible() {
			// The authenticated user is read on every call, so the filter follows whoever is bound
			// to the thread.
			final String aUser = ShiroUtils.getAuthenticatedUsername();
			return mIsSuperUser.test(aUser)
			       ? q -> true
			       : q -> aUser.equals(q.getUser());
		}

		@Override
		public CancellationManager getCancellationManager() {
			return mDelegate.getCancellationManager();
		}

		@Override
		public List<QueryInfo> getAllQueries() {
			return mDelegate.getAllQueries().stream()
			                .filter(visible())
			                .collect(Collectors.toList());
		}

		@Override
		public QueryInfo getQuery(final String theID) throws DrasatorException {
			final QueryInfo aQuery = mDelegate.getQuery(theID);
			// the queries of other users are not known to this user
			if (!visible().test(aQuery)) {
				throw new QueryNotFoundException("Query not found: " + theID);
			}
			return aQuery;
		}

		@Override
		public void killQuery(final String theID) throws DrasatorException {
			// getQuery throws for queries the caller cannot see, so killing another user's query
			// fails as if it did not exist.
			getQuery(theID);
			mDelegate.killQuery(theID);
		}

		@Override
		public ExecutionMonitor createExecutionMonitor(final CancelCheck theQueryCancellation, final String theQueryType, final String theExternalId,
		                                               final Supplier<String> theQueryStr, final LongSupplier theQueryTimeout, final String theDb,
		                                               final String theUser, final String theReasoningSchema,
		                                               final Consumer<Throwable> theOnError) throws DrasatorException {
			// Execution monitors are created without any user filtering.
			return mDelegate.createExecutionMonitor(theQueryCancellation, theQueryType, theExternalId, theQueryStr, theQueryTimeout, theDb,
			                                        theUser, theReasoningSchema, theOnError);
		}

		@Override
		public void close() {
			mDelegate.close();
		}
	}
}
