package com.selrobex.drasator;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Reporter;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.api.NativeMemoryMonitor;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableState;
import com.selrobex.drasator.db.ConnectableStates;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.event.DatabaseOfflineEvent;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.InvalidDatabaseStateException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.drasator.starrocks.NativeStorageKernel;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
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
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.common.google.common.eventbus.Subscribe;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DrasatorKernel implements Kernel {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

    /**
     * Built once at class load from every known property, excluding those marked secure.
     */
    private static final Set<MetaProperty<?>> NONSECURE_OPTIONS = StreamSupport.stream(MetaProperties.allProperties().spliterator(), false)
                                                                                .filter(Predicates.not(MetaProperty::isSecure))
                                                                                .collect(Collectors.toUnmodifiableSet());

    private final SystemInfo mSystemInfo;

    /**
     * Open databases keyed by exact name. Readers and writers may run concurrently.
     */
    private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

    private final DatabaseFactory mDatabaseFactory;

    private final Scheduler mScheduler;

    private final KernelLock mSystemLock;

    private final NativeStorageKernel mStorageKernel;

    private final KernelEventNotifier mEventNotifier;

    private final SecuredQueryManager mQueryManager;

    private final SecuredProcessManager mProcessManager;

    private final DrasatorConfiguration mConfiguration;

    private final CancellationManager mCancellationManager;

    private final TransactionOracle mTransactionOracle;

    private final File mHome;

    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

    private final MemoryContext mMemoryContext;

    private final MetricSet mKernelMetrics;

    private final MetricRegistry mMetrics;

    private final Reporter mReporter;

    /**
     * Stays null when no monitor is started; stopMemoryMonitor checks for that.
     */
    private NativeMemoryMonitor mLinuxMemoryMonitor = null;

    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    @Override
    public void shutdown() throws DrasatorException {
        ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "shutdown");

        // Shutdown runs at most once: the first caller to flip the flag runs the close chain, and
        // any later or concurrent caller returns at once. The permission check comes first, so an
        // unauthorized caller is rejected even after shutdown has finished.
        if (!mIsShutdown.compareAndSet(false, true)) {
            return;
        }

        LOGGER.info("Drasator kernel is starting the shutdown process (id: {})", getId());

        boolean isSuccess = false;

        try {
            // The steps run in the order listed, and each error goes to the warning callback.
            // Cancellation is predisposed before databases close. The storage kernel is disposed
            // last, after everything that may still use it. If this call throws, isSuccess stays
            // false and the log reports failures.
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

            isSuccess = true;
        }
        finally {
            // These run even if the close chain throws, so the Shiro thread bindings are cleared
            // and the system lock is always released.
            ThreadContext.unbindSubject();
            ThreadContext.unbindSecurityManager();

            mSystemLock.unlock();

            LOGGER.info("Drasator kernel shutdown completed {} (id: {})",
                        isSuccess ? "successfully" : "with failures",
                        getId());
        }
    }

    private void notifyListenersOnShutdown() {
        // The kernel is unregistered before listeners hear about the shutdown.
        KernelShutdown.unregister(this);
        mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Shutdown).create());
    }

    private void stopMemoryMonitor() {
        if (mLinuxMemoryMonitor != null) {
            mLinuxMemoryMonitor.stop();
        }
    }

    private void closeSystemIndex() {
        AutoCloser.close((err) -> LOGGER.warn("Error closing the system index", err),
                         this::closeSecurityManager,
                         mSystemInfo);
    }

    private void closeReporter() {
        // Only reporters that implement AutoCloseable are closed; any other reporter is left as
        // is.
        if (mReporter != null && mReporter instanceof AutoCloseable) {
            AutoCloser.close((AutoCloseable) mReporter);
        }
    }

    private void closeSecurityManager() {
        // Only realm-based security managers are closed here.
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

    private void disposeMemoryContext() {
        if (mMemoryContext != null) {
            // The spilling directory is deleted after the memory context is disposed.
            mMemoryContext.dispose();
            Environment.deleteSpillingDir(mMemoryContext.getSpillingDirectory().toPath());
        }
    }

    private boolean dbExists(String theDbName) throws DrasatorException {
        boolean aExists = false;

        try {
            // get never returns null; it throws UnknownDatabaseException, which this method turns
            // into false.
            aExists = get(theDbName) != null;
        }
        catch (UnknownDatabaseException ignore) {
            // ignored
        }
        return aExists;
    }

    private void assertDbNotExists(String theName) throws DrasatorException {
        Preconditions.checkNotNull(theName, "Database name cannot be null");
        // Names are compared case-insensitively against both the open cache and the catalogue, so
        // "Foo" is rejected when "foo" exists. A null name fails here with a NullPointerException.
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

    private Database openDatabase(String theDb, Liveness alive) throws Exception {
        IndexInfo aIndexInfo = mSystemInfo.getInfo(theDb);
        // A name missing from the catalogue is reported as unknown before any files are touched.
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

    @Nonnull
    Database get(String theDb) throws DrasatorException {
        LOGGER.debug("Retrieving database {} from system", theDb);

        // The lookup is an exact-key match on the cache only; this method never opens a database.
        // A cached entry whose catalogue entry is gone is evicted and reported unknown.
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

    private Database assertOnline(String theKb) throws DrasatorException {
        Database aDb = get(theKb);

        // This checks the catalogue's ONLINE flag, not the runtime state of the Database object.
        if (!getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not online.", theKb));
        }

        return aDb;
    }

    private Metadata getOptions(String theKb) throws DrasatorException {
        // Callers run get first, which ensures the catalogue entry existed at that moment.
        return mSystemInfo.getInfo(theKb).getOptions();
    }

    private void assertOffline(String theKb) throws DrasatorException {
        get(theKb);
        if (getOptions(theKb).is(DatabaseOptions.ONLINE)) {
            throw new DrasatorException(String.format("Database '%s' is not offline.", theKb));
        }
    }

    @Override
    public String online(final String theDbName) throws DrasatorException {
        // The order is ready, not safe mode, database known, then authorization. Only security
        // failures emit a Failure event before the exception is rethrown.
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

        if (!aState.equals(ConnectableStates.Offline)) {
            throw new InvalidDatabaseStateException(String.format("Cannot online. The database is %s.", aState));
        }

        // Both the runtime state and the catalogue flag must say offline before onlining.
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
        return _offline(theDbName, theTime, theTimeUnit, false);
    }

    private String _offline(final String theDbName, final long theTime, final TimeUnit theTimeUnit, boolean theIsHardOffline) throws DrasatorException {
        try {
            assertReady();
            Preconditions.checkNotNull(theDbName);
            Preconditions.checkNotNull(theTimeUnit);
            ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDbName);

            // In safe mode, offline only flips the catalogue flag and saves it; no Database object
            // is looked up or touched.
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

            // The public offline always passes false here, so only a caller of _offline can
            // request a hard offline.
            aDb.offline(theTime, theTimeUnit, theIsHardOffline);

            mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName);

            return String.format("The database %s was successfully set offline.", theDbName);
        }
        catch (DatabaseException e) {
            // The cause is only logged; the thrown exception carries the message alone.
            LOGGER.error(String.format("Setting the database %s offline failed", theDbName), e);
            throw new DrasatorException(String.format("Setting the database %s offline failed", theDbName));
        }
        catch (DrasatorException e) {
            // Only security failures produce a Failure event. Other errors are rethrown without
            // one.
            if (Kernels.isSecurityException(e)) {
                KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
                mEventNotifier.notifyListeners(KernelEventType.Offline, theDbName, null, theFlags);
            }

            throw e;
        }
    }

    @Subscribe
    public void respondToHardOffline(DatabaseOfflineEvent theEvent) {
        if (!theEvent.isHardOffline()) {
            return;
        }

        // The kernel's security manager stays bound for the whole handler and is unbound in the
        // finally block, even when marking offline fails.
        ThreadContext.bind(mSecurityManager);

        try {
            final String theDatabase = theEvent.getSource();
            LOGGER.warn(String.format("Received data consistency error for '%s', reinitializing the database.", theDatabase));
            try {
                // The catalogue is marked offline before the online is scheduled. If this write
                // fails, the exception propagates and no online is scheduled.
                mSystemInfo.set(theDatabase, DatabaseOptions.ONLINE, false);
            }
            catch (DrasatorException e) {
                LOGGER.error("Failed to mark database {} as offline during a hard offline after a fatal transaction failure.",
                             theDatabase, e);
                throw e;
            }
            mEventNotifier.notifyListeners(KernelEventType.Offline, theDatabase);
            try {
                // A failure here is only logged, which leaves the database offline.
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

    private void asyncOnline(Database theDb) {
        // A fresh UUID in both job and trigger names keeps repeated hard offlines of the same
        // database from colliding on identity.
        final UUID aUUID = UUID.randomUUID();
        JobDetail aJob = JobBuilder.newJob(Online.class).withIdentity("job:kernel:" + aUUID + ":online:" + theDb.getName(), "kernel").build();

        aJob.getJobDataMap().put("db", theDb.getName());
        aJob.getJobDataMap().put("kernel", this);
        // The job carries a super user, so the later online does not depend on who caused the
        // offline.
        aJob.getJobDataMap().put("user", ShiroUtils.createSuperUser(mSecurityManager));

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
            // A scheduling failure is only logged, so the database stays offline until someone
            // brings it online by hand.
            LOGGER.error(String.format("Scheduling of automatic online of the database %s after recovery failed, requires manual online", theDb.getName()), e);
        }
    }

    @Override
    public Collection<String> list() throws DrasatorException {
        assertReady();
        Kernels.assertAuthenticated();

        // In safe mode every catalogue name is returned without a permission filter. Otherwise
        // only open databases the caller can read or write are listed.
        if (isSafeMode()) {
            return mSystemInfo.list();
        }

        return mDbCache.keySet()
                       .stream()
                       .filter(Kernels::hasReadOrWritePerms)
                       .collect(Collectors.toList());
    }

    @Override
    public <T> void setOption(String theDb, MetaProperty<T> theProperty, T theValue) throws DrasatorException {
        try {
            assertReady();

            Kernels.assertAuthenticated();

            // Only properties marked writable may be changed through this entry point.
            if (!MetaProperties.WRITABLE.test(theProperty)) {
                throw new DrasatorException("Not allowed to change configuration option: " + theProperty.getName());
            }

            set(theDb, theProperty, theValue);

            // The event payload is database, property name and value text, with "null" standing in
            // for a null value.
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
     * Synchronized, so option changes across all databases of this kernel run one at a time.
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
            // Setting ONLINE to the value it already has is a no-op and returns false.
            if (theValue.equals(isOnline)) {
                return false;
            }
        }
        else if (isOnline && !canChangeOnline) {
            if (!isSafeMode()) {
                throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theDb, theProperty, theValue));
            }
            else { // safe-mode and database is online, we need to set to offline before changing some properties
                // In safe mode, an online database is flipped offline in the catalogue so that
                // properties not writable online can be changed. The flag is restored below.
                mSystemInfo.set(theDb, DatabaseOptions.ONLINE, false);
            }
        }

        if (isSafeMode()) {
            if (theProperty.isDatabase()) {
                Metadata aOptions = theInfo.getOptions().copy();

                // An unchanged value skips the catalogue save.
                if (!theValue.equals(aOptions.get(theProperty))) {
                    mSystemInfo.set(theDb, theProperty, theValue);
                    mSystemInfo.save();
                }
            }
            else if (theProperty.isIndex()) {
                // In safe mode, index properties are written directly to the index.metadata file
                // under the database's home directory, with no open database involved.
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

            // Turns the online flag back on after it was switched off above for this change.
            if (isOnline && !canChangeOnline && isSafeMode()) {
                mSystemInfo.set(theDb, DatabaseOptions.ONLINE, true);
            }

            return true;
        }

        final Database aDb = get(theDb);

        // Validation runs on a copy with the new value, so a rejected combination leaves the
        // database's own options untouched.
        aDb.validateConfiguration(aDb.getOptions().copy().set(theProperty, theValue));

        return aDb.setOption(theProperty, theValue);
    }

    @Override
    public Metadata getOptions(String theDb, Set<MetaProperty<?>> theOptions) throws DrasatorException {
        try {
            assertReady();

            Metadata aAllOptions = getAllOptions(theDb, false);
            Metadata result = filterMetaProperties(theDb, aAllOptions, theOptions);

            // When the requested set covers every known property, the event records "*" instead of
            // listing each name.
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

    @Override
    public Metadata getAllOptions(String theDb) throws DrasatorException {
        try {
            // If the full read is refused, fall back to the options not marked secure, which need
            // only read or write permission on the database.
            return getAllOptions(theDb, true);
        }
        catch (final DrasatorAuthorizationException sae) {
            return getAllNonSecureOptions(theDb);
        }
    }

    private Metadata getAllNonSecureOptions(String theDb) throws DrasatorException {
        Kernels.assertReadOrWritePerms(theDb);

        Metadata aAllOptions = getAllOptions(theDb, false);
        return filterMetaProperties(theDb, aAllOptions, NONSECURE_OPTIONS);
    }
}
