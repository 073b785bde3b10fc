/*
 * Manages one named database: the connectables built over its index, the transaction manager and
 * log, the online/offline state, and the connections handed to clients. initialize or restore must
 * run once before most other calls. After that, online and offline move the state between Offline,
 * ComingOnline, Online and GoingOffline by compare-and-set, so a transition only starts from the
 * state it expects. openConnection opens one connection per connectable and bundles them into a
 * DatabaseConnectionImpl. It wraps that in a DBConnectionWrapper, which registers itself in the
 * open-connection map, runs an inactivity timer and counts transactions. Consistency failures from
 * a wrapped connection force the database offline, and state changes and connection counts are
 * posted on an event bus and a metric registry.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.UniformReservoir;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Durations;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.FileRotationStrategy;
import com.selrobex.common.io.SizeRotationStrategy;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.ImmutableTxInfo;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.TxStatus;
import com.selrobex.drasator.db.event.DatabaseConnectionEvent;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.db.event.DatabaseOnlineEvent;
import com.selrobex.drasator.db.event.DatabaseOptimizeEvent;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.literals.LiteralIndexOptions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.NGChangeListener;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.SizeThresholdFallbackDictionary;
import com.selrobex.drasator.index.disk.rocks.DatabaseMetricsFactory;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexVerifyResult;
import com.selrobex.drasator.index.statistics.SelectivityStatisticsOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphFilters;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.query.DelegatingReadQuery;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.GraphAliasesVocabulary;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.timeout.QuartzTimerManager;
import com.selrobex.drasator.util.timeout.Timer;
import com.selrobex.drasator.util.timeout.TimerManager;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicRollbackException;
import com.selrobex.tx.api.IllegalTransactionStateException;
import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.Transaction;
import com.selrobex.tx.api.TransactionStatusFactory;
import com.selrobex.tx.api.impl.PerThreadTransactionManager;
import com.selrobex.tx.api.logging.TxLog;
import com.selrobex.tx.api.logging.impl.DefaultLogFormat;
import com.selrobex.tx.api.logging.impl.TxLogs;
import com.selrobex.tx.api.logging.impl.disk.DiskTxLogs;
import com.selrobex.tx.api.logging.impl.navigable.NavigableDiskTxLog;
import com.drasator.common.metrics.BackUpdatingGaugeSet;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.eventbus.EventBus;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.assistedinject.Assisted;

import static com.selrobex.drasator.DrasatorConfiguration.DATABASE_CONNECTION_TIMEOUT;
import static com.selrobex.drasator.DrasatorConfiguration.QUERY_EXECUTOR;
import static com.selrobex.drasator.DrasatorConfiguration.ROBUST_QUERY_PLANNING;
import static com.selrobex.drasator.DrasatorConfiguration.SERVICE_PREFETCH_THRESHOLD;
import static com.selrobex.drasator.DrasatorConfiguration.SPARQL_SERVICE_BATCH_SIZE;
import static com.selrobex.drasator.DrasatorConfiguration.SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX;
import static com.selrobex.drasator.DrasatorConfiguration.SPARQL_SERVICE_RESULT_LIMIT;
import static com.selrobex.drasator.DrasatorConfiguration.SPILLING_DIR;
import static com.selrobex.drasator.db.DatabaseOptions.LABEL_PROPERTIES;
import static com.selrobex.drasator.db.DatabaseOptions.LOCAL_IRI_TEMPLATE_EXCLUDES;
import static com.selrobex.drasator.db.DatabaseOptions.LOCAL_IRI_TEMPLATE_INCLUDES;
import static com.drasator.common.metrics.Metrics.METRICS_ENABLED;
import static java.lang.String.format;

public final class DatabaseImpl implements Database {
    /**
     * Logging object
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseImpl.class);

    /**
     * The index this database is built over. Its name becomes the database name, and internalClose
     * closes it last.
     */
    private final Index mIndex;
    /**
     * The name of this database
     */
    private final String mName;
    /**
     * Used only to build the native storage metric gauges in registerMetrics.
     */
    private final NativeStorageKernel mNativeStorageKernel;
    /**
     * Performs verify, backup and drop on the index data.
     */
    private final IndexIO mIndexIO;
    private final TransactionStatusFactory mTransactionStatusFactory;
    /**
     * Null when transaction logging is off; otherwise the disk log that openConnection adds to
     * each connection's context. Replaced on each initializeTransactionManager call.
     */
    private TxLog mTxLog;
    /**
     * Rebuilt each time the database comes online and closed by offline or close. Every connection
     * opened during that online period shares it.
     */
    private PerThreadTransactionManager mTxMgr;
    /**
     * Supplies the cancellation manager, keyed by database name, and the process list that
     * getTransactions reads.
     */
    private final KernelProcessManager mProcessManager;
    /**
     * The options associated with this database
     */
    private final ConnectableMetadata mOptions;
    /**
     * Event bus for communication to client listeners
     */
    private final EventBus mEventBus;
    /**
     * The open connections to this container
     */
    private final ConcurrentMap<UUID, DBConnectionWrapper> mOpenConnections;
    /*
     * The number of open transactions to the container
     */
    private final AtomicInteger mOpenTXCount = new AtomicInteger(0);
    /**
     * The context to be associated with timers
     */
    private final TimerManager mTimerManager;
    /**
     * The current state of the container
     */
    private final AtomicReference<ConnectableState> mState;
    /**
     * If initialized
     */
    private boolean initialized = false;
    /**
     * The connectables associated with this container
     */
    private ImmutableList<Connectable> mConnectables = ImmutableList.of();
    /**
     * The connectable factories
     */
    private final ImmutableList<ConnectableFactory> mConnectableFactories;
    /**
     * The registry for query extensions
     */
    private final ServiceRegistry mServiceRegistry;
    /**
     * Whether the Database is closed or not
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    private final DrasatorConfiguration mConfiguration;

    /**
     * Handed to every connection this database opens, so all of them commit under one shared lock.
     */
    private final ReentrantLock mCommitLock = new ReentrantLock();

    /**
     * A single-permit semaphore given to every connection unless the database uses snapshot
     * isolation. With one permit, at most one holder has it at a time.
     */
    private final Semaphore mTxLock = new Semaphore(1);

    private final MetricRegistry mMetricRegistry;

    /**
     * True while optimize runs. A second optimize call that finds it true fails at once instead of
     * waiting.
     */
    private final AtomicBoolean mOptimizeBarrier = new AtomicBoolean(false);

    /**
     * Starts as a standalone histogram outside any registry, so commits before registerMetrics are
     * recorded but not published. registerMetrics swaps in the registry's instance under the
     * database's metric name.
     */
    private Histogram mTxSizeHistogram = new Histogram(new UniformReservoir());

    /**
     * Like the histogram, these counters stay standalone until registerMetrics replaces them with
     * registry counters.
     */
    private Counter mAddCounter = new Counter();
    private Counter mDeleteCounter = new Counter();

    /**
     * The alias cache shared by connections. It is a no-op unless the GRAPH_ALIASES option is on,
     * and createConnectables rebuilds it each time connectables are created.
     */
    private CopyableGraphAliases mGraphAliases;

    /**
     * Assisted parameters come per database from the factory; the rest are injected. Nothing is
     * opened here beyond registering the name with the cancellation manager, so initialize or
     * restore must follow before use.
     */
    @Inject
    public DatabaseImpl(final Set<ConnectableFactory> theConnectableFactories,
                        final Scheduler theScheduler,
                        final DrasatorConfiguration theConfiguration,
                        final TransactionStatusFactory theTransactionStatusFactory,
                        final ServiceRegistry theServiceRegistry,
                        final MetricRegistry theMetricRegistry,
                        final NativeStorageKernel theNativeStorageKernel,
                        final IndexIO theIndexIO,
                        @Assisted final KernelProcessManager theProcessManager,
                        @Assisted final ConnectableMetadata theDbOptions,
                        @Assisted final Index theIndex) {

        mIndexIO = theIndexIO;

        mOptions = theDbOptions;
        mName = theIndex.getName();
        mProcessManager = theProcessManager;

        // Voicebox factories are ordered first
        mConnectableFactories = sortConnectableFactories(theConnectableFactories);

        mTransactionStatusFactory = theTransactionStatusFactory;

        // Every database starts Offline; initialize or restore later sets the state the options
        // ask for.
        mState = new AtomicReference<>(ConnectableStates.Offline);
        mEventBus = new EventBus();
        mConfiguration = theConfiguration;

        mTimerManager = new QuartzTimerManager(theScheduler);
        mOpenConnections = Maps.newConcurrentMap();
        mServiceRegistry = theServiceRegistry;
        mMetricRegistry = theMetricRegistry;

        mNativeStorageKernel = theNativeStorageKernel;

        mIndex = theIndex;
        theProcessManager.getCancellationManager()
                .registerDatabase(mName);

        // Aliases exist from construction, before any connectables. createConnectables replaces
        // this value when connectables are built.
        mGraphAliases = theDbOptions.get(DatabaseOptions.GRAPH_ALIASES)
            ? createGraphAliases()
            : CopyableGraphAliases.noop();
    }

    /**
     * Sorts factories so that one whose class simple name contains "Voicebox" comes before one
     * that does not. Every other pair compares equal. Example: factories A, VoiceboxX and B yield
     * VoiceboxX first, with A and B after it.
     */
    private static ImmutableList<ConnectableFactory> sortConnectableFactories(Set<ConnectableFactory> theConnectableFactories) {
        return Ordering.from((o1, o2) -> {
            String n1 = o1.getClass().getSimpleName();
            String n2 = o2.getClass().getSimpleName();
            if(n1.contains("Voicebox")){
                return -1;
            }
            if(n2.contains("Voicebox")){
                return 1;
            }

            return 0;
        }).immutableSortedCopy(theConnectableFactories);
    }

    public DrasatorConfiguration getConfiguration() {
        return mConfiguration;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The supplier opens a fresh connection with an empty context each time it is called. The
     * database must therefore be able to open connections whenever the aliases are loaded.
     */
    private CopyableGraphAliases createGraphAliases() {
        return new DatabaseGraphAliases(() -> openConnection(ConnectionContext.empty()));
    }

    /**
     * Asks each factory, in sorted order, for its connectable. It calls create when no backup is
     * given and restore from the backup otherwise, with restore output going to standard output. A
     * factory may return empty and then contributes nothing. Any failure closes the connectables
     * built so far and is rethrown as a DatabaseException.
     */
    private ImmutableList<Connectable> createConnectables(Backup theBackupSink) throws DatabaseException {
        ImmutableList.Builder<Connectable> aBuilder = ImmutableList.builder();

        // Reset first so that aliases from an earlier online period are not reused. They are
        // recreated only when an index connectable appears below.
        mGraphAliases = CopyableGraphAliases.noop();

        try {
            for (ConnectableFactory aConnectableFactory : mConnectableFactories) {
                Optional<? extends Connectable> aOptional = theBackupSink == null
                        ? aConnectableFactory.create(mOptions, mIndex)
                        : aConnectableFactory.restore(mOptions, mIndex, theBackupSink, System.out);
                if (aOptional.isPresent()) {
                    Connectable aConnectable = aOptional.get();
                    aBuilder.add(aConnectable);

                    // For an index connectable with graph aliases on, the alias graph IRI is given
                    // its dictionary ID through add. A listener then invalidates the alias cache
                    // whenever that named graph changes.
                    if (aConnectable instanceof ConnectableIndex && mOptions.get(DatabaseOptions.GRAPH_ALIASES)) {
                        mGraphAliases = createGraphAliases();
                        long gaGraph = mIndex.getMappings().add(GraphAliasesVocabulary.GA_GRAPH);
                        ((ConnectableIndex) aConnectable).addNGChangeListener(NGChangeListener.basic(mGraphAliases::invalidate), gaGraph);
                    }

                }
            }

            // apply the system graphs setting to the graph aliases
            try {
                // Wraps the aliases with the system graphs setting. If that fails, the unwrapped
                // aliases are kept and only an info message is logged.
                mGraphAliases = CopyableGraphAliases.system(mGraphAliases, mConfiguration, mOptions.get());
            } catch (Exception e) {
                LOGGER.info("Error processing {} setting for {}, resorting to the default value", DatabaseOptions.SYSTEM_GRAPHS.getName(), mName, e);
            }

            return aBuilder.build();
        } catch (Exception e) {
            destroyConnectablesQuietly(aBuilder.build());
            Throwables.throwIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }
    }

    @Override
    public void offline(long theTime, TimeUnit theUnit, boolean theHardOffline) throws DatabaseException {
        _offline(theTime, theUnit, theHardOffline, true);
    }

    /**
     * theIsExternal separates caller-requested offlines from hardOffline after a consistency
     * failure; the offline event carries it. Only an Online database can go offline. The state
     * moves to GoingOffline first, so concurrent online or offline calls fail.
     */
    private void _offline(final long theTime, final TimeUnit theUnit, final boolean theHardOffline, final boolean theIsExternal) throws DatabaseException {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot offline", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot offline", getName());

        // Zero is accepted and means the minimum wait below; only negative values are rejected.
        if (theTime < 0) {
            LOGGER.error("Timeout must be equal or greater than 0");
            throw new DatabaseException("Timeout must be equal or greater than 0");
        }

        if (!mState.compareAndSet(ConnectableStates.Online, ConnectableStates.GoingOffline)) {
            throw new InvalidDatabaseStateException(format("Cannot offline. The database is %s.", mState));
        }


        // Cancel anything else happening on the DB
        mProcessManager.getCancellationManager().cancel(mName);

        // Close all open connections
        closeConnections();

        try {
            try {
                // The wait for cancelled jobs is never shorter than 5000 ms. Two seconds gives
                // 2000, raised to 5000; ten seconds gives 10000, kept as is.
                final int aTimeoutInMilliseconds = (int) theUnit.toMillis(theTime);
                mProcessManager.getCancellationManager().wait(mName, "", Math.max(aTimeoutInMilliseconds, 5000));
            } catch (IllegalStateException aE) {
                LOGGER.warn("There are remaining jobs running for database {}", mName);
            }

            // Closes the transaction manager, every connection still registered and every
            // connectable together. A failure surfaces as a DatabaseException.
            final AutoCloser aCloser = AutoCloser.create();

            aCloser.register(mTxMgr);
            mOpenConnections.values().forEach(aCloser::register);
            mConnectables.forEach(aCloser::register);

            try {
                aCloser.close();
            } catch (Exception aE) {
                throw new DatabaseException(aE);
            }
        }
        finally {
            // Runs on success and on failure, so the database always ends Offline, with ONLINE set
            // to false and listeners told.
            mConnectables = ImmutableList.of();
            mState.set(ConnectableStates.Offline);
            mOptions.set(DatabaseOptions.ONLINE, false);
            mEventBus.post(new DatabaseOfflineEvent(getName(), theHardOffline, theIsExternal));
        }
    }

    @Override
    public void online(final Liveness theAlive) throws DatabaseException, DatabaseConsistencyException {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot online", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot online", getName());

        // Checked before any state change, so throwing here leaves the database as it was.
        theAlive.check();

        if (!mState.compareAndSet(ConnectableStates.Offline, ConnectableStates.ComingOnline)) {
            throw new InvalidDatabaseStateException(format("Cannot online. The database is %s.", mState.toString().toLowerCase()));
        }

        try {
            destroyConnectablesQuietly(mConnectables);
            mConnectables = initializeConnectables(theAlive);
        } catch (RuntimeException e) {
            // Only unchecked exceptions reach this reset; the DatabaseException from
            // initializeConnectables propagates past this catch.
            mState.set(ConnectableStates.Offline);
            throw e;
        }

        try {
            initializeTransactionManager();
        } catch (Exception e) {
            destroyConnectablesQuietly(mConnectables);
            mConnectables = ImmutableList.of();
            mState.set(ConnectableStates.Offline);
            throw e;
        }

        mState.set(ConnectableStates.Online);
        // ONLINE is set to true because initialize reads this option to decide whether to bring
        // the database up. FAILED_INITIALIZE is cleared now that connectables and the transaction
        // manager work.
        mOptions.set(DatabaseOptions.ONLINE, true);
        mOptions.set(DatabaseOptions.FAILED_INITIALIZE, false);

        mEventBus.post(new DatabaseOnlineEvent(getName()));
    }

    @Override
    public void register(final Object theObject) {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot register listener", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot register listener", getName());

        mEventBus.register(theObject);

        // Only registering a DrasatorKernel registers the metrics; other objects just join the
        // event bus.
        if (theObject instanceof DrasatorKernel) {
            registerMetrics();
        }
    }

    @Override
    public <T> boolean setOption(final MetaProperty<T> theProperty, final T theValue) throws DatabaseException {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot set options", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot set options", getName());

        boolean aUpdated = false;

        try {
            if (theProperty.isIndex()) {
                final T aOldValue = mIndex.getOptions().get(theProperty);
                if (!Objects.equals(aOldValue, theValue)) {
                    mIndex.updateMetadata(Metadata.of(theProperty, theValue));
                    aUpdated = true;
                }
            }
            else if (theProperty.isDatabase()) {
                final T aOldValue = mOptions.get(theProperty);
                if (!Objects.equals(aOldValue, theValue)) {
                    mOptions.set(theProperty, theValue);
                    mConnectables.forEach(c -> c.optionUpdated(theProperty, aOldValue, theValue));
                    aUpdated = true;
                }
            }

            return aUpdated;
        }
        catch (IndexException aE) {
            throw new DatabaseException("There was an error while updating the index metadata.", aE);
        }
        catch (DrasatorException aE) {
            throw new DatabaseException("There was an error while updating the database metadata.", aE);
        }

    }

    private ImmutableList<Connectable> initializeConnectables(final Liveness theAlive) throws DatabaseException {
        return initializeConnectables(theAlive, null);
    }

    /**
     * Sorts the new connectables with ConnectableOrder, then runs all their initialize calls
     * concurrently on the shared executor and waits for them. If any step fails, every connectable
     * is closed and the cause, unwrapped from the unchecked wrapper, is rethrown as a
     * DatabaseException.
     */
    private ImmutableList<Connectable> initializeConnectables(final Liveness theAlive, Backup theBackupSink) throws DatabaseException {
        final ImmutableList<Connectable> aConnectables = ConnectableOrder.sortConnectables(createConnectables(theBackupSink));

        try {
            ExecutionGroup aExec = ExecutionGroup.concurrent(DrasatorExecutor.get());

            for (Connectable c : aConnectables) {
                aExec.add(() -> {
                    c.initialize(theAlive);
                    return null;
                });
            }

            aExec.executeAndWait();

            return aConnectables;
        }
        catch (Throwable e) {
            destroyConnectablesQuietly(aConnectables);
            final Throwable aErr = Streams.UncheckedException.unwrap(e);
            Throwables.throwIfInstanceOf(aErr, DatabaseException.class);
            throw new DatabaseException(aErr);
        }
    }

    /**
     * Errors are logged and swallowed, so cleanup on a failure path never replaces the exception
     * being thrown.
     */
    private void destroyConnectablesQuietly(Collection<Connectable> theConnectables) {
        try {
            AutoCloser.close(theConnectables);
        } catch (Exception aE) {
            LOGGER.error("There was an ignored error while destroying the connectables", aE);
        }
    }

    private void initializeTransactionManager() throws DatabaseException, DatabaseConsistencyException {
        // The transaction manager writes the disk log, which is kept in mTxLog and handed to each
        // connection through its context; without transaction logging it gets a no-op log.
        if (!mOptions.get().is(DatabaseOptions.TRANSACTION_LOGGING)) {
            mTxLog = null;
            mTxMgr = new PerThreadTransactionManager(TxLogs.noOp(), mTransactionStatusFactory);
            return;
        }

        // The log lives in a logs directory under the index location, created when missing. Files
        // rotate once they reach TRANSACTION_LOGGING_ROTATION_SIZE.
        File aLogLocation = mIndex.getLocation().resolve("logs").toFile();
        if (!aLogLocation.exists()) {
            if (!aLogLocation.mkdirs()) {
                throw new DatabaseException("Could not create the database logs.");
            }
        }

        try {
            final FileRotationStrategy aRotationStrategy = new SizeRotationStrategy(mOptions.get(DatabaseOptions.TRANSACTION_LOGGING_ROTATION_SIZE));
            // DiskTxLogs picks the actual file inside that directory. An IOException from opening
            // it is reported as a DatabaseException.
            mTxLog = createDiskTxLog(aRotationStrategy, DiskTxLogs.getActualLogFile(aLogLocation.toPath()));
            mTxMgr = new PerThreadTransactionManager(mTxLog, mTransactionStatusFactory);
        }
        catch (IOException aE) {
            throw new DatabaseException("Unable to open transaction log for writing", aE);
        }
    }

    /**
     * Builds the navigable disk log in format V3 with a 64 KiB buffer. Three TRANSACTION_LOGGING
     * options decide whether rotated files are used, preserved or kept as backups.
     */
    private NavigableDiskTxLog createDiskTxLog(final FileRotationStrategy theRotationStrategy, final Path theFile) throws IOException {
        return TxLogs.buildDiskLog()
                .format(DefaultLogFormat.V3)
                .rotationStrategy(theRotationStrategy)
                .useRotated(mOptions.get().is(DatabaseOptions.TRANSACTION_LOGGING_USE_ROTATED))
                .preserveOldLogOnRotation(!mOptions.get(DatabaseOptions.TRANSACTION_LOGGING_ROTATION_REMOVE))
                .keepRotatedBackupFiles(mOptions.get(DatabaseOptions.TRANSACTION_LOGGING_KEEP_ROTATED_BACKUP_FILES))
                .bufferSize(65536)
                .build(theFile);
    }

    @Override
    public void initialize(final Liveness theAlive) throws DatabaseException, DatabaseConsistencyException {
        Preconditions.checkState(!initialized, "%s is initialized, cannot re-initialize", getName());

        LOGGER.debug("Beginning initialization of {}", getName());

        initialized = true;

        try {
            boolean online = mOptions.get().is(DatabaseOptions.ONLINE);
            if (online) {
                mConnectables = initializeConnectables(theAlive);
                initializeTransactionManager();
                LOGGER.debug("{} successfully initialized", getName());
            }
            else {
                mConnectables = ImmutableList.of();
                LOGGER.debug("{} remains offline", getName());
            }

            mState.set(online
                       ? ConnectableStates.Online
                       : ConnectableStates.Offline);

            mOptions.set(DatabaseOptions.FAILED_INITIALIZE, false);
        }
        catch (DatabaseException | DatabaseConsistencyException e) {
            // On failure the database is left Offline with ONLINE false and FAILED_INITIALIZE
            // true, so a later initialize will not try to bring it up.
            mState.set(ConnectableStates.Offline);
            mOptions.set(DatabaseOptions.ONLINE, false);
            mOptions.set(DatabaseOptions.FAILED_INITIALIZE, true);
            throw e;
        }
    }

    @Override
    public void restore(final Backup theBackupSink, final Liveness theAlive) throws DatabaseException, DatabaseConsistencyException {
        Preconditions.checkState(!initialized, "%s is initialized, cannot restore", getName());

        LOGGER.debug("Beginning restore of {}", getName());

        if (mOptions.get().is(DatabaseOptions.ONLINE)) {
            LOGGER.debug("Database {} is online, initializing connectables", getName());
            mConnectables = initializeConnectables(theAlive, theBackupSink);
            initializeTransactionManager();
            mState.set(ConnectableStates.Online);
        }
        else {
            mState.set(ConnectableStates.Offline);
        }

        mOptions.set(DatabaseOptions.FAILED_INITIALIZE, false);

        initialized = true;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public TxLog getLog(){
        return mTxLog;
    }

    @Override
    public Metadata getOptions() {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot get options", getName());

        if (mClosed.get()) {
            LOGGER.warn("Getting options from {}, which is closed", getName());
        }
        return MetaProperties.combine(mIndex.getOptions().copy().immutable(), mOptions.get().copy().immutable()).immutable();
    }

    @Override
    public <T> T getOption(final MetaProperty<T> theProperty) throws DatabaseException {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot get options", getName());

        return theProperty.isIndex() ? mIndex.getOptions().get(theProperty) : mOptions.get(theProperty);
    }

    /**
     * @return the current state of the container
     */
    @Override
    public ConnectableState getState() {
        return mState.get();
    }

    @Override
    public Collection<TxInfo> getTransactions() {
        List<TxInfo> txns = new ArrayList<>();

        mProcessManager.filterProcesses(p -> p.getType() == ProcessType.Transaction
                                             && mName.equals(p.getDBName()),
                                        tx -> {
                                            final UUID aId = UUID.fromString(tx.getID());
                                            final TxStatus status = getTxStatus(aId);
                                            if (status != null) {
                                                txns.add(new ImmutableTxInfo(aId, mName, tx.getUser(), tx.getStartTime(), status));
                                            }
                                        });

        return txns;
    }

    /**
     * A wrapper counts as idle while its inactivity timer runs, which is between operations.
     * During an operation the timer is paused, so the transaction shows as RUNNING.
     */
    private TxStatus getTxStatus(UUID id) {
        final DBConnectionWrapper wrapper = mOpenConnections.get(id);
        if (wrapper != null) {
            return wrapper.isIdle()
                   ? TxStatus.IDLE
                   : TxStatus.RUNNING;
        }
        else {
            return null;
        }
    }

    @Override
    public int getOpenConnectionCount() {
        Preconditions.checkState(initialized, "%s has not been initialized, cannot get connection count", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot get connection count", getName());

        return mOpenConnections.size();
    }

    /**
     * The map holds each wrapper under its connection ID and, while a transaction is open, also
     * under the transaction ID. Every change posts a fresh connection event.
     */
    private void addToOpenConn(UUID theId, DBConnectionWrapper theConn) {
        mOpenConnections.put(theId, theConn);
        fireConnectionEvent();
    }

    /**
     * The result tells callers whether they removed the entry, so the transaction count drops only
     * once per transaction. The event fires even when nothing was removed.
     */
    private boolean removeId(UUID theId) {
        DBConnectionWrapper c = mOpenConnections.remove(theId);
        fireConnectionEvent();
        return c != null;
    }

    /**
     * Plain connections are map entries minus transactions, because a connection in a transaction
     * has two entries. Example: three connections, one with an open transaction, give 4 entries
     * and a count of 1, so the event reports 3 connections and 1 transaction.
     */
    private void fireConnectionEvent() {
        final long aTxCount = mOpenTXCount.get();
        final long aConnCount = mOpenConnections.size() - aTxCount;
        mEventBus.post(new DatabaseConnectionEvent(getName(), (int) aConnCount, (int) aTxCount));
    }

    @Override
    public void optimize(Metadata options, Liveness theAlive) throws DatabaseException {
        Preconditions.checkState(initialized, "%s is not initialized, cannot optimize", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot optimize", getName());
        Preconditions.checkState(mState.get() == ConnectableStates.Online, "You can only optimize an online database.");

        if (!mOptimizeBarrier.compareAndSet(false, true)) {
            throw new IllegalStateException("Another optimize process is already running for " + mName);
        }

        Stopwatch w = Stopwatch.createStarted();

        try {

            mEventBus.post(new DatabaseOptimizeEvent(mName));

            LOGGER.info("Optimize started on {}, options: {}", mName, options);

            final Metadata optimizeOptions;

            // Dictionary vacuuming runs first on the index alone, with every other optimize option turned off
            if (options.is(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY)) {
                // Every known property whose name starts with optimize is switched off, then only
                // dictionary vacuuming is switched back on, so the index runs vacuuming alone
                // first. The later pass gets the caller's options with vacuuming off, so it does
                // not run twice.
                Metadata vacuumOptions = Metadata.create();
                Iterables.filter(MetaProperties.allProperties(), p -> p.getName().startsWith("optimize"))
                         .forEach(p -> vacuumOptions.set((MetaProperty<Boolean>) p, false));

                vacuumOptions.set(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY, true);
                optimizeOptions = options.copy()
                                         .set(IndexOptions.OPTIMIZE_VACUUM_DICTIONARY, false);

                mIndex.optimize(vacuumOptions, theAlive);
            }
            else {
                optimizeOptions = options;
            }

            try {
                // optimize in parallel
                ExecutionGroup exec = ExecutionGroup.concurrent(DrasatorExecutor.get());

                // Each Optimizable connectable optimizes concurrently, and executeAndWait blocks
                // until they finish. Non-optimizable connectables are skipped.
                for (Connectable conn : mConnectables) {
                    if (conn instanceof Optimizable) {
                        exec.add(() -> {
                            ((Optimizable) conn).optimize(optimizeOptions, theAlive);
                            return null;
                        });
                    }
                }

                exec.executeAndWait();

                // Registers, on the first index connectable, the same alias invalidation listener
                // as createConnectables, for the alias graph ID obtained the same way.
                if (mOptions.get(DatabaseOptions.GRAPH_ALIASES)) {
                    long gaGraph = mIndex.getMappings().add(GraphAliasesVocabulary.GA_GRAPH);
                    mConnectables.stream()
                                 .filter(c -> c instanceof ConnectableIndex)
                                 .map(c -> (ConnectableIndex) c)
                                 .findFirst()
                                 .ifPresent(c -> c.addNGChangeListener(NGChangeListener.basic(mGraphAliases::invalidate), gaGraph));
                }

            } catch (Throwable e) {
                final Throwable aErr = Streams.UncheckedException.unwrap(e);
                Throwables.throwIfInstanceOf(aErr, DatabaseException.class);
                throw new DatabaseException(aErr);
            }
        }
        catch (CancellationException theE) {
            // A cancellation from any step becomes a DatabaseException saying the optimize was
            // cancelled. Other errors pass through if they are already DatabaseExceptions and are
            // wrapped otherwise.
            throw new DatabaseException(format("Optimize on database %s was cancelled.", getName()), theE);
        }
        catch (Exception theE) {
            Throwables.throwIfInstanceOf(theE, DatabaseException.class);
            throw new DatabaseException(format("There was an error while attempting to optimize the database %s.", getName()), theE);
        } finally {
            LOGGER.info("Optimize finished on {} in {} sec", mName, w.elapsed(TimeUnit.SECONDS));
            mOptimizeBarrier.set(false);
        }
    }

    @Override
    public IndexVerifyResult verify(Liveness theAlive) {
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot repair", getName());
        Preconditions.checkState(initialized, "%s is not initialized, cannot repair", getName());

        try {
            return mIndexIO.verify(mIndex, theAlive);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    @Override
    public void drop(boolean dropData, Txn tx) {
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot drop", getName());

        if (mClosed.compareAndSet(false, true)) {
            AutoCloser closer = AutoCloser.create();

            mConnectables.reverse()
                .stream()
                .filter(Droppable.class::isInstance)
                .map(Droppable.class::cast)
                .forEach(Streams.uncheckedConsumer(c -> closer.register(c::drop)));

            closer.register(this::internalClose);
            closer.close();

            if (dropData) {
                mIndexIO.drop(mIndex.getName(), tx, CancelCheck.DUMMY);
            }
        }
    }

    /**
     * Close any open connections to the storage this instance is operating on.
     */
    @Override
    public void closeConnections() {
        // A wrapper listed under both a connection and a transaction ID is closed twice, and its
        // open flag turns the second call into a no-op. Errors go to the warning log rather than
        // being thrown.
        final Consumer<Exception> logIt = aErr -> LOGGER.warn("Unexpected error while closing remaining database connections", aErr);
        AutoCloser.close(logIt, mOpenConnections.values());
    }

    @Override
    public long estimateDiskSize() throws IOException {
        return mIndex.estimateDiskSize();
    }

    /**
     * Clamps database options that may not go past the server settings, rewriting theSet in place.
     * Example: a server limit of 1 GiB and a database limit of 2 GiB set the database value to 1
     * GiB, while 512 MiB is kept. When the server strategy is FINISH_QUERY_EXECUTION, any other
     * database strategy is replaced by it.
     */
    public static void validateConfiguration(final Metadata theSet, final DrasatorConfiguration globals){
        final String sysMemoryLimit = globals.get(DrasatorConfiguration.QUERY_MEMORY_LIMIT);
        if ( theSet.contains(DatabaseOptions.QUERY_MEMORY_LIMIT)
             && Memory.fromReadable(theSet.get(DatabaseOptions.QUERY_MEMORY_LIMIT)) > Memory.fromReadable(sysMemoryLimit)){

            LOGGER.warn("Property '{}' may only be set to a maximum of '{}'. This setting will be ignored", DatabaseOptions.QUERY_MEMORY_LIMIT.getName(), sysMemoryLimit);
            theSet.set(DatabaseOptions.QUERY_MEMORY_LIMIT, sysMemoryLimit);
        }

        final QueryMemoryExceedsStrategy strategy = globals.get(DrasatorConfiguration.QUERY_MM_EXCEEDS_STRATEGY);
        if ( theSet.contains(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY)
             && strategy == QueryMemoryExceedsStrategy.FINISH_QUERY_EXECUTION
             && theSet.get(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY) != strategy){

            LOGGER.warn("Property '{}' may only be set to '{}'. This setting will be ignored", DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY.getName(), strategy);
            theSet.set(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY, strategy);
        }
    }

    @Override
    public void validateConfiguration(final Metadata theSet) {
        validateConfiguration(theSet, mConfiguration);

        for (ConnectableFactory<?> cf : mConnectableFactories) {
            cf.validateOptions(theSet, mIndex);
        }
    }

    @Override
    public void close() throws DatabaseException {
        if (mClosed.compareAndSet(false, true)) {
            internalClose();
        }
    }

    private void internalClose() {
        // Closes in order: metrics removal, open connections, connectables, transaction manager,
        // then the index. A DatabaseException passes through; any other failure becomes an
        // unchecked DrasatorException.
        try{
            AutoCloser.close(this::removeMetrics, this::closeConnections, () -> AutoCloser.close(mConnectables), mTxMgr, mIndex);
        }
        catch (Exception e){
            Throwables.throwIfInstanceOf(e, DatabaseException.class);
            throw new DrasatorException(e);
        }
    }

    private void removeMetrics() {
        Metrics.removeDbMetrics(mMetricRegistry, mName);
    }

    @Override
    public DatabaseConnection openConnection(ConnectionContext theContext) throws DatabaseException {
        Preconditions.checkState(initialized, "%s is not initialized, cannot open a connection", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot open a connection", getName());

        Preconditions.checkNotNull(theContext, "Cannot open a connection with a null context");

        // A caller-supplied memory context is handed to the new connection; without one the
        // connection gets null.
        Optional<MemoryContext> aMemContext = theContext.get("memory.cxt");

        final Metadata aOptions = getOptions();
        //
        // Re-use a connection already associated with the tx
        //
        Optional<UUID> theTxId = theContext.get(UUID.class);
        // The reuse path skips the Online check and returns the same wrapper object, so the caller
        // shares its timer and transaction. An unknown UUID raises UnknownTransactionException.
        if (theTxId.isPresent()) {
            final UUID aTxId = theTxId.get();
            final DBConnectionWrapper aConn = mOpenConnections.get(aTxId);
            if (aConn == null) {
                throw new UnknownTransactionException(aTxId + " is not a known transaction on database " + mName);
            }
            final String aTxUser = aConn.getUser();
            final String aCurrUser = ShiroUtils.getAuthenticatedUsername();

            // When the context asks for it, the transaction's alias cache is dropped and reloaded
            // before reuse.
            if (theContext.get(GraphAliasesOptions.REFRESH_GRAPH_ALIASES)) {
                LazyGraphAliases ga = aConn.graphAliases();
                ga.invalidate();
                ga.initialize();
            }

            // if the current user does not match the tx user, check for super user
            if (!aTxUser.equals(aCurrUser)) {
                // A superuser may use another user's transaction. For anyone else the failure is
                // replaced by one naming the transaction and the user.
                try {
                    ShiroUtils.requireSuperuser();
                }
                catch (DrasatorAuthorizationException e) {
                    throw new DrasatorAuthorizationException("Permission to access transaction " + aTxId + " denied for " + aCurrUser);
                }
            }
            return aConn;
        }

        try {
            final ConnectableState aState = mState.get();
            // New connections open only when Online, so ComingOnline and GoingOffline fail here as
            // well.
            if(aState != ConnectableStates.Online){
                throw new DatabaseException(format("Cannot open connections. The database is %s.", aState));
            }

            final long start = System.currentTimeMillis();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Opening connection to {}", mName);
            }

            // The same holder goes into the connection context and into the connection options
            // below.
            final AtomicReference<CommitResult> aCommitResult = new AtomicReference<>();
            ConnectionContext aContext = theContext.append("name", getName()).append(ConnectionContext.COMMIT_RESULT, aCommitResult);

            if (mTxLog != null) {
               aContext = aContext.append(ConnectionContext.TX_LOG, mTxLog);
            }

            final Iterable<Namespace> aNamespaces = aOptions.get(DatabaseOptions.NAMESPACES);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Connection successfully opened in {}", System.currentTimeMillis() - start);
            }

            // Parser options derived from the database options are the base, and the lines after
            // add planning, security, memory, service and IRI template settings. Settings read
            // with mConfiguration passed alongside are resolved against the server configuration
            // as well.
            Options aConnOptions = DatabaseOptions.getParserOptions(aOptions);

            aConnOptions.set(Plans.QUERY_ALL_GRAPHS, aOptions.get(DatabaseOptions.QUERY_ALL_GRAPHS, mConfiguration));
            aConnOptions.set(Plans.EQUALITY_IDENTITY, aOptions.get(DatabaseOptions.QUERY_EQUALITY_IDENTITY, mConfiguration));
            aConnOptions.set(Plans.DESCRIBE, aOptions.get(DatabaseOptions.QUERY_DESCRIBE_STRATEGY));
            aConnOptions.set(Plans.REUSE_CACHED_PLANS, aOptions.get(DatabaseOptions.QUERY_PLAN_REUSE));

            // A value in the caller's context wins; otherwise the database option, resolved with
            // the server configuration, is used. The connection timeout below follows the same
            // rule.
            aConnOptions.set(Plans.VIRTUAL_TRANSPARENCY, (Boolean) theContext.get(Plans.VIRTUAL_TRANSPARENCY.getName()).orElse(aOptions.get(DatabaseOptions.VIRTUAL_TRANSPARENCY, mConfiguration)));
            aConnOptions.set(Plans.FUNCTION_REGISTRY, theContext.get(FunctionRegistry.class).orElse(FunctionRegistry.Instance));
            aConnOptions.set(Plans.GRAPH_FILTER, theContext.get(GraphFilter.class).orElse(GraphFilters.allowAll()));
            aConnOptions.set(Plans.QUERY_UPDATE_GRAPH_DIFF, aOptions.get(DatabaseOptions.QUERY_UPDATE_GRAPH_DIFF));
            aConnOptions.set(Plans.EDGE_PROPERTIES, aOptions.get(DatabaseOptions.EDGE_PROPERTIES));

            aConnOptions.set(DATABASE_CONNECTION_TIMEOUT, (Duration) theContext.get(DATABASE_CONNECTION_TIMEOUT.getName()).orElse(aOptions.get(DatabaseOptions.CONNECTION_TIMEOUT, mConfiguration)));

            aConnOptions.set(SPILLING_DIR, theContext.get(SPILLING_DIR));
            aConnOptions.set(SizeThresholdFallbackDictionary.SIZE_THRESHOLD, aOptions.get(DatabaseOptions.QUERY_DICTIONARY_SIZE_THRESHOLD));
            aConnOptions.set(ConnectionContext.REASONING_SCHEMA, aContext.get(ConnectionContext.REASONING_SCHEMA));
            aConnOptions.set(ConnectionContext.COMMIT_RESULT, aCommitResult);
            aConnOptions.set(ConnectionContext.TX_MONITORING_ENABLED, theContext.get(ConnectionContext.TX_MONITORING_ENABLED));
            aConnOptions.set(ConnectionContext.EXTENDED_COMPARISON, aOptions.get(DatabaseOptions.EXTENDED_COMPARISON));
            aConnOptions.set(ConnectionContext.DATABASE_NAME, aOptions.get(DatabaseOptions.NAME));
            aConnOptions.set(ConnectionContext.EDGE_PROPERTIES, aOptions.get(DatabaseOptions.EDGE_PROPERTIES));

            // The effective query memory limit is the smaller of the server and database limits:
            // server 2 GiB and database 4 GiB give 2 GiB.
            final long memoryLimit = Math.min(Memory.fromReadable(mConfiguration.get(DrasatorConfiguration.QUERY_MEMORY_LIMIT)),
                                              Memory.fromReadable(aOptions.get(DatabaseOptions.QUERY_MEMORY_LIMIT)));

            // A server strategy of FINISH_QUERY_EXECUTION overrides the database; any other server
            // strategy lets the database option decide. This repeats the validateConfiguration
            // rule for each connection.
            QueryMemoryExceedsStrategy strategy = mConfiguration.get(DrasatorConfiguration.QUERY_MM_EXCEEDS_STRATEGY);
            if (strategy != QueryMemoryExceedsStrategy.FINISH_QUERY_EXECUTION) {
                strategy = aOptions.get(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY);
            }

            aConnOptions.set(ConnectionContext.QUERY_MEMORY_LIMIT, memoryLimit);
            aConnOptions.set(ConnectionContext.QUERY_MM_EXCEEDS_STRATEGY, strategy);
            aConnOptions.set(SelectivityStatisticsOptions.CARDINALITY_CACHE_CAPACITY, aOptions.get(IndexOptions.CARDINALITY_CACHE_CAPACITY));
            aConnOptions.set(Plans.INDEXED_DATA_PROPERTIES, ImmutableSet.copyOf(aOptions.get(LiteralIndexOptions.INDEXED_DATA_PROPERTIES)));
            aConnOptions.set(Plans.SENSITIVE_PROPERTIES, theContext.get(Plans.SENSITIVE_PROPERTIES));
            aConnOptions.set(Plans.MASKING_FUNCTION, aOptions.get(SecurityOptions.MASKING_FUNCTION));
            aConnOptions.set(SPARQL_SERVICE_BATCH_SIZE, mConfiguration.get(SPARQL_SERVICE_BATCH_SIZE));
            aConnOptions.set(SPARQL_SERVICE_RESULT_LIMIT, aOptions.get(DatabaseOptions.SPARQL_SERVICE_RESULT_LIMIT, mConfiguration));
            aConnOptions.set(SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX, aOptions.get(DatabaseOptions.SPARQL_SERVICE_CREDENTIALS_PASSTHROUGH_REGEX, mConfiguration));
            aConnOptions.set(SERVICE_PREFETCH_THRESHOLD, aOptions.get(DatabaseOptions.SERVICE_PREFETCH_THRESHOLD, mConfiguration));
            aConnOptions.set(ROBUST_QUERY_PLANNING, mConfiguration.get(ROBUST_QUERY_PLANNING));
            aConnOptions.set(QUERY_EXECUTOR, mConfiguration.get(QUERY_EXECUTOR));
            aConnOptions.set(LOCAL_IRI_TEMPLATE_INCLUDES.asOption(), aOptions.get(LOCAL_IRI_TEMPLATE_INCLUDES));
            aConnOptions.set(LOCAL_IRI_TEMPLATE_EXCLUDES.asOption(), aOptions.get(LOCAL_IRI_TEMPLATE_EXCLUDES));
            aConnOptions.set(Plans.ENABLE_ACTIVE_GRAPH, aOptions.get(IndexOptions.STATS_ENABLE_ACTIVE_GRAPH));
            aConnOptions.set(LABEL_PROPERTIES.asOption(), aOptions.get(DatabaseOptions.LABEL_PROPERTIES));

            // Under snapshot isolation connections are not serialized on the tx lock
            final boolean isSnapshotIsolation = aOptions.get(DatabaseOptions.TRANSACTION_ISOLATION) == DatabaseOptions.TransactionIsolation.SNAPSHOT;
            // Without snapshot isolation, every connection gets the shared single-permit
            // semaphore.
            final Semaphore aTxLock = isSnapshotIsolation
                                      ? null
                                      : mTxLock;

            // A caller may pass its own alias cache. When it is absent, the connection gets a copy
            // of the database cache through copyGraphAliases.
            final LazyGraphAliases aConnGA = theContext.get(GraphAliasesOptions.GRAPH_ALIASES);

            ConnectableConnection aConn = null;
            DatabaseConnectionImpl aDbConn = null;
            try {
                // Opening is registered as a cancellation point under the database name, the same
                // name offline cancels. The point is passed to connectables as their CancelCheck.
                try (CancellationPoint c = mProcessManager.getCancellationManager().registerCancellationPoint("Open connection", mName)) {
                    aConn = connect(aContext.append(CancelCheck.class, c));
                    aDbConn = new DatabaseConnectionImpl(mName, ImmutableNamespaces.of(aNamespaces), aConn, mTxMgr, mCommitLock, aTxLock, aConnOptions, mServiceRegistry, mMetricRegistry, aMemContext.orElse(null), this::getOptions, mProcessManager, conn -> aConnGA != null ? aConnGA : copyGraphAliases(conn));
                    // The wrapper registers itself in the open-connection map and creates its
                    // inactivity timer during construction. The metrics decorator sits between the
                    // wrapper and the connection only when metrics are enabled.
                    DBConnectionWrapper aConnToReturn = new DBConnectionWrapper(mConfiguration.get(METRICS_ENABLED) ? new MonitoredDbConnection(aDbConn, mMetricRegistry) : aDbConn, theContext.get(ConnectionClosedCallback.class));
                    //we need to check again, because we can be closed in the meantime
                    Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot open a connection", getName());
                    return aConnToReturn;
                }
            }
            catch (Exception theE) {
                // Cleanup depends on how far construction got. Before DatabaseConnectionImpl
                // exists, only the raw connectable connections are closed; after that, the
                // DatabaseConnectionImpl is closed instead.
                if (aDbConn == null) {
                    // if we couldn't create the DatabaseConnectionImpl
                    // we're responsible for closing connections
                    if (aConn != null) {
                        aConn.close();
                    }
                }
                else {
                    aDbConn.close();
                }
                Throwables.propagateIfInstanceOf(theE, DatabaseException.class);
                throw new DatabaseException(theE);
            }
        }
        catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, DatabaseException.class);
            throw new DatabaseException(e);
        }
    }

    /**
     * Loads the database-wide alias cache, then gives the connection a copy whose lookups run
     * through that same connection. The wrapper's empty close stops the copy from closing the
     * connection it belongs to.
     */
    private LazyGraphAliases copyGraphAliases(DatabaseConnection conn) {
        mGraphAliases.initialize();

        DatabaseConnection uncloseableConn = new DelegatingDatabaseConnection(conn) {
            @Override
            public void close() throws DatabaseException, DatabaseConsistencyException {
                // intentionally leaves the underlying connection open
            }
        };

        return mGraphAliases.copyFor(() -> uncloseableConn);
    }

    /**
     * Opens one connection per connectable, in mConnectables order. Each connection that exposes a
     * context key is appended under it, so connectables later in the order find earlier
     * connections in their context. The result bundles them all.
     */
    private ConnectableConnection connect(ConnectionContext theContext) throws DatabaseException {
        ConnectionContext aContext = theContext;

        List<ConnectableConnection> aConns = Lists.newArrayListWithExpectedSize(mConnectables.size());

        // The shared alias cache is added unless the caller already put an alias cache in the
        // context.
        if (mOptions.get(DatabaseOptions.GRAPH_ALIASES) && !theContext.has(GraphAliasesOptions.GRAPH_ALIASES.getName())) {
            aContext = aContext.append(GraphAliasesOptions.GRAPH_ALIASES, mGraphAliases);
        }

        try {
            for (Connectable aConnectable : mConnectables) {
                final ConnectableConnection aConnectableConn = aConnectable.openConnection(aContext);
                aConns.add(aConnectableConn);

                Class aCtxKey = aConnectableConn.getContextKey();

                if (aCtxKey != null) {
                    aContext = aContext.append(aCtxKey, aConnectableConn);
                }
            }

            return new ConnectableConnectionCollection(aConns);
        }
        catch (Exception theE) {
            Throwables.propagateIfInstanceOf(theE, DatabaseException.class);
            throw new DatabaseException(theE);
        }
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        DatabaseImpl aContainer = (DatabaseImpl) theObj;

        return mName.equals(aContainer.mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }

    @Override
    public String backup(Backup.BackupSink theBackupSink,
                         Options theOptions,
                         Liveness theAlive) throws DatabaseException {
        Preconditions.checkState(initialized, "%s is not initialized, cannot open a connection", getName());
        Preconditions.checkState(!mClosed.get(), "%s has been closed, cannot open a connection", getName());

        final ConnectableState aState = mState.get();
        final boolean aIsOnline = aState == ConnectableStates.Online;
        final boolean aIsOffline = aState == ConnectableStates.Offline;

        Preconditions.checkState(aIsOnline || aIsOffline, "%s is %s, cannot perform backup", getName(), aState);

        try {
            final String aResult = mIndexIO.backup(mIndex, theBackupSink, theOptions, theAlive).toString();
            // connectables keeping data of their own, e.g. the full-text index, back it up beside the index
            for (Connectable aConnectable : mConnectables) {
                if (aConnectable instanceof Backupable) {
                    ((Backupable) aConnectable).backup(theBackupSink, theOptions, theAlive);
                }
            }
            return aResult;
        } catch (Throwable e) {
            final Throwable aErr = Streams.UncheckedException.unwrap(e);
            Throwables.throwIfInstanceOf(aErr, DatabaseException.class);
            throw new DatabaseException(aErr);
        }
    }

    /**
     * Called after a DatabaseConsistencyException from a connection. The zero timeout is still
     * raised to 5000 ms of waiting by _offline, and the offline is marked as not external.
     * Failures are logged, not thrown, so the original exception reaches the caller.
     */
    private void hardOffline(){
        try {
            // only an online database is taken offline, with a zero timeout
            if (mState.get() == ConnectableStates.Online) {
                _offline(0, TimeUnit.MILLISECONDS, true, false);
            }
        }
        catch (DatabaseException e) {
            LOGGER.error("Failed to hard offline database {} after a fatal transaction failure.", getName(), e);
        }
    }

    // key 1 clears the query plan cache
    @Override
    public void flushCache(final int key) {
        // Any other key does nothing.
        if (key == 1) {
            mIndex.getPlanCache()
                  .clear();
        }
    }

    /**
     * Client-facing wrapper that registers its connection in the database's map, counts
     * transactions and runs an inactivity timer. used() resets the countdown, markActive pauses it
     * for an operation and resetActive starts it again. When the timer fires, the connection
     * closes itself, acting as the Shiro subject that opened it when there is one.
     */
    private final class DBConnectionWrapper extends DelegatingDatabaseConnection implements DatabaseConnection {
        /**
         * The connection ID, separate from any transaction ID the connection later registers
         * under.
         */
        private final UUID mID = UUID.randomUUID();
        private final ConnectionClosedCallback mCloseCallback;
        private final Timer mTimer;
        private final Subject mSubject;
        private final String mUser;
        private final AtomicBoolean mOpen = new AtomicBoolean(true);

        DBConnectionWrapper(DatabaseConnection theConn, Optional<ConnectionClosedCallback> theCloseCallback) {
            super(theConn);

            // The subject is captured from the opening thread so the timeout can close the
            // connection as that user from the timer thread. The user string is N/A when there is
            // no subject or principal.
            mSubject = ThreadContext.getSubject();

            mUser = mSubject != null && mSubject.getPrincipal() != null
                    ? mSubject.getPrincipal().toString()
                    : "N/A";

            mCloseCallback = theCloseCallback.orElse(null);

            // The timeout is read once, when the connection opens, from the database options
            // resolved with the server configuration. Later option changes do not affect this
            // connection.
            final long aTimeoutDuration = mOptions.get().get(DatabaseOptions.CONNECTION_TIMEOUT, mConfiguration).getMillis();

            mTimer = mTimerManager.newTimer(mName + "-" + mID,
                                            aTimeoutDuration,
                                            () -> {
                                                LOGGER.warn("Closing connection to database {} due to inactivity for {}", mName, Durations.readable(aTimeoutDuration));
                                                if (mSubject == null) {
                                                    close();
                                                }
                                                else {
                                                    ShiroUtils.executeAs(mSubject, DBConnectionWrapper.this::close);
                                                }
                                            });

            // Registration is the last step of the constructor, so a failure in creating the timer
            // leaves nothing in the map.
            addToOpenConn(getID(), this);
        }

        public UUID getID() {
            return mID;
        }

        public String getUser() {
            return mUser;
        }

        @Override
        public <T> Optional<T> as(final Class<T> type, final Options options) {
            used();
            return delegate().as(type, options);
        }

        @Override
        public Options getConnectionProperties() {
            used();
            return delegate().getConnectionProperties();
        }

        boolean isIdle() {
            return mTimer.isStarted();
        }

        @Override
        public boolean isOpen() {
            used();
            return delegate().isOpen();
        }

        /**
         * Mark this transaction as not idle
         */
        @Override
        public void markActive() {
            mTimer.pause();
        }

        /**
         * Mark this transaction as idle
         */
        @Override
        public void resetActive() {
            mTimer.start();
        }

        /**
         * Write operations pause the timer for their whole run and restart it afterwards, even on
         * failure. A consistency failure also takes the database offline before the exception
         * propagates. clearAll, clearContext and remove follow the same pattern.
         */
        @Override
        public void add(StatementSource theSource) throws DrasatorException {
            markActive();
            try {
                delegate().add(theSource);
            }
            catch (DatabaseConsistencyException e) {
                hardOffline();
                throw e;
            }
            finally {
                resetActive();
            }
        }

        @Override
        public void begin(UUID theId, boolean writeable) throws DrasatorException {
            Preconditions.checkState(!mOpenConnections.containsKey(theId), "Transaction with this ID already exists: %s", theId);
            markActive();
            try {
                delegate().begin(theId, writeable);
                if (theId != null) {
                    int txCount = mOpenTXCount.incrementAndGet();
                    assert txCount > 0;
                }
                addToOpenConn(theId, this);
            }
            finally {
                resetActive();
            }
        }

        @Override
        public void begin() throws DrasatorException {
            markActive();
            try {
                delegate().begin();
                final UUID aTxId = getTxId();
                if (aTxId != null) {
                    int txCount = mOpenTXCount.incrementAndGet();
                    assert txCount > 0;
                }
                addToOpenConn(aTxId, this);
            }
            finally {
                resetActive();
            }
        }

        @Override
        public void clearAll() throws DrasatorException {
            markActive();
            try {
                delegate().clearAll();
            }
            catch (DatabaseConsistencyException e) {
                hardOffline();
                throw e;
            }
            finally {
                resetActive();
            }
        }

        @Override
        public void clearContext(Resource theRes) throws DrasatorException {
            markActive();
            try {
                delegate().clearContext(theRes);
            }
            catch (DatabaseConsistencyException consistencyException) {
                hardOffline();
                throw consistencyException;
            }
            finally {
                resetActive();
            }
        }

        @Override
        public Set<QueryRewriting> getQueryRewritings() {
            used();
            return delegate().getQueryRewritings();
        }

        @Override
        public void optimize(final OptimizationPipeline.OptimizationPipelineBuilder theOptimizationPipeline) {
            used();
            delegate().optimize(theOptimizationPipeline);
        }

        @Override
        public void prepare() throws DrasatorException {
            markActive();
            try {
                delegate().prepare();
            }
            finally {
                resetActive();
            }
        }

        @Override
        public CommitResult commit() throws DrasatorException {
            final UUID aTxId = getTxId();
            markActive();
            try {
                CommitResult aResult = delegate().commit();
                mAddCounter.inc(aResult.getAdded());
                mDeleteCounter.inc(aResult.getRemoved());
                mTxSizeHistogram.update(aResult.getAdded() + aResult.getRemoved());
                return aResult;
            }
            catch (DatabaseConsistencyException e) {
                hardOffline();
                throw e;
            }
            finally {
                if (aTxId != null && removeId(aTxId)) {
                    int txCount = mOpenTXCount.decrementAndGet();
                    assert txCount >= 0;
                }
                resetActive();
            }
        }

        /**
         * The returned queries pause the inactivity timer while they run and restart it when they
         * end, so a long query does not close its connection.
         */
        private <T, R extends QueryResult<T>> ReadQuery<R> withPausedTimer(ReadQuery<R> theQuery) throws MalformedQuery {
            return new TimerPausingReadQuery<>(theQuery, mTimer);
        }

        private UpdateQuery withPausedTimer(UpdateQuery theQuery) throws MalformedQuery {
            return new TimerPausingUpdateQuery(theQuery, mTimer);
        }


        @Override
        public <T> Query createQuery(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            used();
            Query<T> aQuery = delegate().createQuery(theID, theQuery, theBaseURI);
            return aQuery instanceof UpdateQuery
                   ? withPausedTimer((UpdateQuery) aQuery)
                   : withPausedTimer((ReadQuery) aQuery);
        }

        @Override
        public ReadQuery<BooleanQueryResult> ask(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            used();
            return withPausedTimer(delegate().ask(theQuery, theBaseURI));
        }

        @Override
        public ReadQuery<GraphQueryResult> graph(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            used();
            return withPausedTimer(delegate().graph(theQuery, theBaseURI));
        }

        @Override
        public ReadQuery<SelectQueryResult> select(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            used();
            return withPausedTimer(delegate().select(theQuery, theBaseURI));
        }

        @Override
        public UpdateQuery update(String theID, String theQuery, String theBaseURI) throws MalformedQuery {
            used();
            return withPausedTimer(delegate().update(theQuery, theBaseURI));
        }

        @Override
        public String getName() {
            used();
            return delegate().getName();
        }

        @Override
        public Namespaces getNamespaces() {
            return delegate().getNamespaces();
        }

        @Override
        public void remove(StatementSource theSource) throws DrasatorException {
            markActive();
            try {
                delegate().remove(theSource);
            }
            catch (DatabaseConsistencyException consistencyException) {
                hardOffline();
                throw consistencyException;
            }
            finally {
                resetActive();
            }
        }

        @Override
        public void rollback() throws DrasatorException {
            final UUID aTxId = getTxId();
            markActive();
            try {
                delegate().rollback();
            }
            catch (DatabaseConsistencyException e) {
                hardOffline();
                throw e;
            }
            finally {
                if (aTxId != null && removeId(aTxId)) {
                    int txCount = mOpenTXCount.decrementAndGet();
                    assert txCount >= 0;
                }
                resetActive();
            }
        }

        @Override
        public long size() throws DatabaseException, DrasatorSecurityException {
            used();
            return delegate().size();
        }

        @Override
        public void join(Transaction theTransaction) throws FatalException, HeuristicRollbackException, IllegalTransactionStateException, ResourceTransactionException {
            used();
            delegate().join(theTransaction);
        }

        @Override
        public Optional<StatementSource> export(Collection<Resource> theNamedGraphs, CancelCheck theCheck) throws DrasatorException {
            used();
            return delegate().export(theNamedGraphs, theCheck);
        }

        @Override
        public void replicatedMarkActive() {
            LOGGER.debug("Marking tx {} as active", getTxId());
            markActive();
        }

        /**
         * Resets the inactivity timer for read-style calls and query creation, which do not pause
         * it.
         */
        private void used() {
            mTimer.reset();
        }

        @Override
        public void close() {
            if (!mOpen.compareAndSet(true, false)) {
                return;
            }

            LOGGER.debug("Closing wrapper connection to {}", getName());

            if (!mOpenConnections.containsKey(mID)) {
                return;
            }

            removeId(mID);

            final UUID aTxId = getTxId();
            if (aTxId != null) {
                LOGGER.info("Closing a connection to {} while {} is still an active transaction", mName, aTxId);
                if (removeId(aTxId)) {
                    mOpenTXCount.decrementAndGet();
                }
            }

            try {
                delegate().close();
            }
            catch (DatabaseException e) {
                LOGGER.warn("There was an unexpected error closing the connection to database " + mName, e);
            }
            catch (DatabaseConsistencyException e) {
                LOGGER.error("There was a failure while closing a connection to the database resulting in a consistency exception, database " + mName + " will go offline.", e);
                hardOffline();
            }
            finally {
                AutoCloser.close(mTimer::cancel,
                                 () -> {
                                     if (mCloseCallback != null) {
                                         mCloseCallback.connectionClosed(this);
                                     }
                                 });
            }
        }
    }

    /**
     * Metrics decorator that counts the connection as open from construction to close. For each
     * transaction begun through begin(UUID, boolean) it increments the open-transaction counter
     * and starts a timer. The timer context sits in an atomic reference, and getAndSet(null) hands
     * it to exactly one of commit, rollback or close, so each transaction is stopped and
     * decremented once.
     */
    private static final class MonitoredDbConnection extends DelegatingDatabaseConnection {

        private final Counter mOpenConnectionsCounter;

        private final Counter mOpenTxCounter;

        private final com.codahale.metrics.Timer mTxTimer;

        private final AtomicReference<com.codahale.metrics.Timer.Context> mTxCxtReference;

        MonitoredDbConnection(final DatabaseConnection theConnection, final MetricRegistry theMetricRegistry) {
            super(theConnection);

            // Counters are looked up in the registry by name, so all connections to one database
            // share them.
            mOpenConnectionsCounter = theMetricRegistry.counter(MetricsNaming.Database.openConnections(theConnection.getName()));
            mOpenConnectionsCounter.inc();
            mOpenTxCounter = theMetricRegistry.counter(MetricsNaming.Database.openTransactions(theConnection.getName()));
            mTxTimer = theMetricRegistry.timer(MetricsNaming.Database.txTimer(theConnection.getName()));
            mTxCxtReference = new AtomicReference<>();
        }

        @Override
        public void close() throws DatabaseException, DatabaseConsistencyException {
            try {
                super.close();
            } finally {
                mOpenConnectionsCounter.dec();
                final com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
                if (mTxCxt != null) {
                    mOpenTxCounter.dec();
                    mTxCxt.stop();
                }
            }
        }

        @Override
        public void begin(final UUID theId, final boolean writeable) throws DrasatorException {
            super.begin(theId, writeable);
            mTxCxtReference.set(mTxTimer.time());
            mOpenTxCounter.inc();
        }

        @Override
        public CommitResult commit() throws DrasatorException {
            try {
                return super.commit();
            } finally {
                final com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
                if (mTxCxt != null) {
                    mOpenTxCounter.dec();
                    mTxCxt.stop();
                }
            }
        }

        @Override
        public void rollback() throws DrasatorException {
            try {
                super.rollback();
            } finally {
                final com.codahale.metrics.Timer.Context mTxCxt = mTxCxtReference.getAndSet(null);
                if (mTxCxt != null) {
                    mOpenTxCounter.dec();
                    mTxCxt.stop();
                }
            }
        }

    }

    /**
     * Read-query wrapper for the inactivity timer. execute pauses the timer and passes a callback
     * that starts it again when the query ends. explain restarts it in a finally block. An
     * ExecutionException from execute(handler) or profile becomes a logged QueryExecutionFailure.
     */
    private static final class TimerPausingReadQuery<T extends QueryResult<?>> extends DelegatingReadQuery<T> {
        private final Timer mTimer;

        TimerPausingReadQuery(ReadQuery<T> theQuery, Timer theTimer){
            super(theQuery);

            mTimer = theTimer;
        }

        @Override
        public T execute() throws QueryExecutionFailure {
            mTimer.pause();
            return super.execute(mTimer::start);
        }

        @Override
        public T execute(final OnQueryEnd handler) throws QueryExecutionFailure {
            try {
                mTimer.pause();
                // OnQueryEnd.both runs the caller's handler and the timer restart, so the
                // connection returns to idle only when the query ends.
                return super.execute(OnQueryEnd.both(handler, mTimer::start));
            } catch (ExecutionException e) {
                throw QueryExecutionFailure.forLoggedError(e);
            }
        }

        @Override
        public String explain(boolean theVerbose) throws QueryExecutionFailure {
            try {
                mTimer.pause();
                return super.explain(theVerbose);
            } finally {
                mTimer.start();
            }
        }

        @Override
        public ProfiledQueryResult<?, T> profile(final OnQueryEnd handler) throws QueryExecutionFailure {
            try {
                mTimer.pause();
                return super.profile(OnQueryEnd.both(handler, mTimer::start));
            } catch (ExecutionException e) {
                throw QueryExecutionFailure.forLoggedError(e);
            }
        }

    }

    /**
     * Applies the same timer handling to update queries. The no-argument execute goes through the
     * handler variant with a no-op handler.
     */
    private static final class TimerPausingUpdateQuery extends DelegatingUpdateQuery {
        private final Timer mTimer;

        TimerPausingUpdateQuery(UpdateQuery theQuery, Timer theTimer){
            super(theQuery);

            mTimer = theTimer;
        }

        @Override
        public Void execute() throws QueryExecutionFailure {
            return execute(OnQueryEnd.noop());
        }

        @Override
        public Void execute(final OnQueryEnd handler) throws QueryExecutionFailure {
            try {
                mTimer.pause();
                return super.execute(OnQueryEnd.both(handler, mTimer::start));
            } catch (ExecutionException e) {
                throw QueryExecutionFailure.forLoggedError(e);
            }
        }

        @Override
        public String explain(boolean theVerbose) throws QueryExecutionFailure {
            try {
                mTimer.pause();
                return super.explain(theVerbose);
            } finally {
                mTimer.start();
            }
        }
    }

    /**
     * Registers native storage gauges, creates the per-database counters and timers by name so
     * they exist before first use, and swaps the commit histogram and counters for registry ones.
     * State, size and dictionary cache gauges come last. A failure there, such as a name already
     * registered, is logged and the earlier metrics stay.
     */
    private void registerMetrics() {
        // native storage metrics gauges
        final DatabaseMetricsFactory aDatabaseMetricsFactory = new DatabaseMetricsFactory(mOptions, mNativeStorageKernel);
        final BackUpdatingGaugeSet.Builder<NativeDatabaseStatistics> aBuilder = aDatabaseMetricsFactory.create(mName);
        mMetricRegistry.registerAll(aBuilder.build());

        mMetricRegistry.counter(MetricsNaming.Database.openConnections(mName));
        mMetricRegistry.counter(MetricsNaming.Database.openTransactions(mName));
        mMetricRegistry.counter(MetricsNaming.Database.runningQueries(mName));
        mMetricRegistry.counter(MetricsNaming.Database.spilledBytes(mName));
        mMetricRegistry.counter(MetricsNaming.Database.acquiredBytes(mName));
        mMetricRegistry.timer(MetricsNaming.Database.queries(mName));
        mMetricRegistry.timer(MetricsNaming.Database.txTimer(mName));

        mTxSizeHistogram = mMetricRegistry.histogram(MetricsNaming.Database.txSize(mName));
        mAddCounter = mMetricRegistry.counter(MetricsNaming.Database.added(mName));
        mDeleteCounter = mMetricRegistry.counter(MetricsNaming.Database.deleted(mName));

        try {
            final Gauge<String> aStateGauge = () -> mState.get().toString();
            mMetricRegistry.register(MetricsNaming.Database.state(mName), aStateGauge);
            final Gauge<Long> aSizeGauge = mIndex::size;
            mMetricRegistry.register(MetricsNaming.Database.size(mName), aSizeGauge);

            final MappingDictionary dict = mIndex.getMappings();
            // Hit and miss gauges are added only when the dictionary reports a non-negative hit
            // count.
            if(dict.getCacheHits() >= 0L){
                final Gauge<Long> hitsGauge = dict::getCacheHits;
                mMetricRegistry.register(MetricsNaming.Database.dictionaryCacheHits(mName), hitsGauge);

                final Gauge<Long> missesGauge = dict::getCacheMisses;
                mMetricRegistry.register(MetricsNaming.Database.dictionaryCacheMisses(mName), missesGauge);
            }

        }
        catch (Exception aE) {
            LOGGER.warn("Cannot register the database state metric", aE);
        }
    }
}
