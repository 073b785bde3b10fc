package com.drasator.starrocks;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.Files2;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.MutableTransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.mvcc.impl.oracle.TxnImpl;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.drasator.starrocks.encryption.ServerKeyManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeDatabaseManager;
import com.drasator.starrocks.index.NativeDatabaseOptions;
import com.drasator.starrocks.index.VersionedDatabaseManager;
import com.drasator.starrocks.metrics.NativeKernelStatistics;
import com.drasator.starrocks.mvcc.NativeTransactionStore;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.core.util.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Provides the core storage interactions with the native kernel.
 */
public class NativeStorageKernel extends ThreadSafeNativeObject {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeStorageKernel.class);

    public static final String TMP_SST_DATA_DIR_NAME = "tmp_sst_data";

    public static final String DATA_DIR_NAME = "data";

    public static final String CREATE_TX_MARKER = ".create_txn";
    public static final String DROP_TX_MARKER   = ".drop_txn";

    @VisibleForTesting
    public static final Path STARROCKS_LOG_FILE;

    static {

        // The native library must be loaded before setupLogging, the first native call, runs
        // below.
        StarrocksUtils.loadLibrary();

        // A configuration file named by this system property replaces the bundled log4c.ini. In
        // that case no log file path is derived, and STARROCKS_LOG_FILE stays null.
        final String aStarrocksLogConf = System.getProperty("com.drasator.starrocks.logconf", null);
        String aLoggingConf = null;

        Path      starrocksLogFile = null;
        try {
            // Helpful if we want to see where the jar packed resources are.
            final Enumeration<URL> x = NativeStorageKernel.class.getClassLoader().getResources("");
            while (x.hasMoreElements()) {
                LOGGER.info("--> " + x.nextElement());
            }

            if (aStarrocksLogConf == null) {
                final String drasatorHome = Environment.getHome();

                // The bundled configuration may refer to ${DRASATOR_HOME}. Every occurrence is
                // replaced with the resolved home directory before the text is handed to the
                // native side.
                final String tempConf = IOUtils.toString(new InputStreamReader(NativeStorageKernel.class.getResourceAsStream("/log4c.ini")));
                aLoggingConf = tempConf.replace("${DRASATOR_HOME}", drasatorHome);
                starrocksLogFile = Paths.get(drasatorHome, "starrocks.log");
            } else {
                aLoggingConf = Files2.toString(Paths.get(aStarrocksLogConf), StandardCharsets.UTF_8);
            }
        } catch (Throwable aEx) {

            // The logging config could not be loaded, so the native side falls back to a basic console logger.
            LOGGER.warn("The native logging configuration file failed to load.  We will use a basic console logger. ", aEx);

        } finally {
            // Assigning in finally gives the static final field exactly one value on every path:
            // the derived path on success, null on failure or when the property is set.
            STARROCKS_LOG_FILE = starrocksLogFile;
        }


        // Runs even when loading failed, in which case the configuration passed is null.
        initializeLogging(aLoggingConf);
    }

    /**
     * The native transaction store.
     */
    private final NativeTransactionStore txnStore;

    /**
     * All database metadata
     */
    private final NativeDatabaseManager dbMngr;

    private final Path mTmpSstLocation;

    /**
     * The database name to versioned database manager map.
     */
    private final ConcurrentMap<String, VersionedDatabaseManager> dbMngrMap;
    private final Path                                            mDataDir;

    private final CancellationManager mCancellationManager;
    private final ServerKeyManager    mServerKeyManager;

    private NativeStorageKernel(final long theNativeAddress,
                                final NativeTransactionStore theTxnStore,
                                final NativeDatabaseManager theDbMngr,
                                final ConcurrentMap<String, VersionedDatabaseManager> theDbMngrMap,
                                final Path theTmpSstLocation,
                                final Path theDataDir,
                                final CancellationManager theCancellationManager) {

        super(theNativeAddress);
        assert theDataDir != null : "No Data dir specified!";

        dbMngr = theDbMngr;

        mDataDir = theDataDir;

        txnStore = theTxnStore;

        dbMngrMap = theDbMngrMap;
        mTmpSstLocation = theTmpSstLocation;
        mCancellationManager = theCancellationManager;
        // The key manager works on the same native kernel address as this object.
        mServerKeyManager = new ServerKeyManager(theNativeAddress);
    }


    /**
     * Two kernels are equal when their data directories are equal. No other state is compared.
     */
    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) {
            return true;
        }
        if (!(atheO instanceof NativeStorageKernel)) {
            return false;
        }

        final NativeStorageKernel other = (NativeStorageKernel) atheO;

        return mDataDir.equals(other.mDataDir);
    }


    @Override
    public int hashCode() {
        return mDataDir.hashCode();
    }





    public NativeKernelStatistics getStatistics() {
        // The buffer is direct and in native byte order so the native side can fill it as a
        // struct. NATIVE_SIZE must match that struct's size.
        final ByteBuffer aByteBuffer = ByteBuffers.allocateDirect(NativeKernelStatistics.NATIVE_SIZE, ByteOrder.nativeOrder());

        try {
            getStatsInternal(nativeAddress, aByteBuffer);
            return NativeKernelStatistics.parseStruct(aByteBuffer);
        } finally {
            ByteBuffers.freeDirectByteBuffer(aByteBuffer);
        }
    }




    public static void initializeLogging(final String theLogConfig) {
        setupLogging(theLogConfig);
    }

    /**
     * Returns a reference to the location where temporary sst files for various processes (e.g.create database) are stored.
     *
     * @return the temporary sst file location
     */
    public Path getTmpSstLocation() {
        return mTmpSstLocation;
    }

    /**
     * Returns the data directory for the entire database
     *
     * @return the path to the data directory
     */
    public Path getDataDir() {
        return mDataDir;
    }

    /**
     * Gets the database.
     *
     * @param name theDatabaseName the logical database name
     * @return the database or {@code null} if none found
     */
    public VersionedDatabaseManager getVersionedDatabase(final String name) {
        return dbMngrMap.get(name);
    }



    /**
     * Gets a database.
     *
     * @param theTxn
     * @param name   theDatabaseName the logical database name
     * @return the database or {@code null} if none found
     */
    public NativeDatabase getDatabase(final String name, final Txn theTxn) throws IOException {
        // The cancellation point is registered under the database name and is closed once the
        // snapshot call returns or throws.
        try (final CancellationPoint aCP = mCancellationManager.registerCancellationPoint("Database Snapshot", name)) {
            return getDatabase(name, theTxn, aCP);
        }
    }

    /**
     * Gets a database.
     *
     * @param theTxn
     * @param name   theDatabaseName the logical database name
     * @param theCP  Cancellation Check
     * @return the database or {@code null} if none found
     */
    public NativeDatabase getDatabase(final String name, final Txn theTxn, final CancelCheck theCP) throws IOException {

        // Returns null both when the name is unknown and when the snapshot itself is null.
        final VersionedDatabaseManager vdb = dbMngrMap.get(name);
        if (vdb == null) {
            return null;
        }

        return vdb.getSnapshot(theTxn, theCP);
    }

    /**
     * Creates a database with the ability to specify database specific options.
     *
     * @param name
     * @param theTxn
     * @param dbOpts
     * @return the native database.
     */
    @VisibleForTesting
    public NativeDatabase createDatabase(final String name, final Txn theTxn, final NativeDatabaseOptions dbOpts) throws IOException {
        try (CancellationPoint cp = mCancellationManager.registerCancellationPoint("Create database", name)) {
            return createDatabase(name, theTxn, dbOpts, cp);
        }
    }

    /**
     * Creates a database using default values for all database specific options
     *
     * @param name
     * @param theTxn
     * @return the native database.
     */
    @VisibleForTesting
    public NativeDatabase createDatabase(final String name, final Txn theTxn) throws IOException {
        // The default options are closed when this call returns, so they only need to live for the
        // duration of the create.
        try (NativeDatabaseOptions opts = NativeDatabaseOptions.create();
                CancellationPoint cp = mCancellationManager.registerCancellationPoint("Create database", name)) {
            return createDatabase(name, theTxn, opts, cp);
        }
    }

    /**
     * Adds the specified database.
     *
     * @param name the database name
     * @param dbOpts The database specific options to use when creating the database
     * @param theTxn
     * @param theCP Cancellation Check
     * @return the native database.
     */
    public NativeDatabase createDatabase(final String name, final Txn theTxn, final NativeDatabaseOptions dbOpts, final CancelCheck theCP) throws IOException {

        // Check-then-putIfAbsent handles two threads creating the same name at once. The loser
        // disposes the manager it just built and continues with the one already in the map, so
        // exactly one manager per name survives.
        VersionedDatabaseManager vdb = dbMngrMap.get(name);
        if (vdb == null) {
            vdb = new VersionedDatabaseManager(name, txnStore, dbMngr, mTmpSstLocation, mCancellationManager);
            final VersionedDatabaseManager old = dbMngrMap.putIfAbsent(name, vdb);
            if (old != null) {
                vdb.dispose();
                vdb = old;
            }
        }

        return vdb.createDatabase(theTxn, dbOpts, theCP);
    }

    /**
     * Drops the database.
     *
     * @param theDbName the database name
     * @return the listener for the drop, or {@code null} if no such database
     */
    public TransactionStateListener drop(final String theDbName, final Txn theTxn) throws IOException {
        final VersionedDatabaseManager vdb = dbMngrMap.get(theDbName);
        if (vdb == null) {
            return null;
        }

        // Drops cannot be cancelled, since a dummy check is passed.
        return vdb.drop(theTxn, CancelCheck.DUMMY);
    }

    /**
     * Rename the current database.  This will dispose of the existing Database Manager in favor of a new one.
     *
     * @param theOldDatabaseName
     * @param theNewDatabaseName
     */
    public void renameDatabase(final String theOldDatabaseName, final String theNewDatabaseName) {

        // The native rename runs first. The Java cache is updated afterwards. Between the remove
        // and the put, neither name resolves in the map.
        renameDatabase(nativeAddress, theOldDatabaseName, theNewDatabaseName);

        // We need to update the local cache to use the new database name.
        final VersionedDatabaseManager aVersionedDatabaseManager = dbMngrMap.remove(theOldDatabaseName);
        // renameAndDispose gives back a new manager under the new name. The old manager instance
        // must not be used after this.
        final VersionedDatabaseManager aNewDBManager = aVersionedDatabaseManager.renameAndDispose(theNewDatabaseName);
        dbMngrMap.put(theNewDatabaseName, aNewDBManager);
    }

    @Override
    protected void disposeInternal() {
        LOGGER.debug("Native kernel dispose beginning");

        // Background native work is cancelled before anything is disposed. The per-database
        // managers go next. They were built with dbMngr and txnStore, so those shared objects are
        // disposed after them, and the native kernel handle is released last.
        cancelAllBackgroundWork(nativeAddress);
        dbMngrMap.values().forEach(VersionedDatabaseManager::dispose);
        dbMngrMap.clear();
        dbMngr.dispose();
        txnStore.dispose();

        nativeDispose(nativeAddress);
        LOGGER.info("Native Kernel is fully disposed");
    }


    public static NativeStorageKernel open(final KernelOptions kernelOpts, final CancellationManager theMgr) throws IOException {
        // The temporary SST directory is a sibling of the data directory. A data directory of
        // /srv/sd/data gives /srv/sd/tmp_sst_data. The data directory path must therefore have a
        // parent.
        final Path tmpSstLocation = Paths.get(kernelOpts.getDataDirectory()).getParent().resolve(TMP_SST_DATA_DIR_NAME);
        return open(kernelOpts, tmpSstLocation, theMgr);
    }

    /**
     * Opens the storage with the specified options
     *
     * @param kernelOpts the configuration options for the overall kernel.
     * @return a new native storage
     * @throws IOException thrown if the native call throws or the database couldn't be opened
     */
    public static NativeStorageKernel open(final KernelOptions kernelOpts, final Path tmpSstLocation, final CancellationManager theMgr) throws IOException {

        LOGGER.debug("Initializing RocksDB-based storage for all databases");
        final Stopwatch aWatch = Stopwatch.createStarted();
        // Temporary SST files left in this directory by an earlier run are removed before the
        // kernel opens. The directory itself is kept.
        if (Files.exists(tmpSstLocation)) {
            FileUtils.cleanDirectory(tmpSstLocation.toFile());
        }

        // The options are disposed whether or not the native open succeeds, so a KernelOptions
        // instance cannot be reused after this call. Only its Java-side dataDir field is read
        // afterwards.
        final long kernelHandle;
        try {
            kernelHandle = open(kernelOpts.nativeAddress);
        } finally {
            kernelOpts.dispose();
        }

        // Everything after the native open is guarded so the kernel handle is disposed on any
        // failure. propagateIfPossible rethrows IOException, RuntimeException and Error unchanged.
        // Any other checked throwable falls through, and the method then returns null instead of
        // throwing.
        try {
            final long rocksDbHandle = getRocksDbHandle(kernelHandle);
            final NativeTransactionStore txnStore = new NativeTransactionStore(getTxnStorePointer(kernelHandle));

            final long dbMngrHandle = getDatabaseManager(kernelHandle);
            final NativeDatabaseManager dbMngr = new NativeDatabaseManager(dbMngrHandle, rocksDbHandle, kernelHandle);

            final long[] dbHandles = getOpenDatabases(kernelHandle);
            // TreeMap keeps the names sorted, and each LinkedList keeps handles in the order the
            // native side returned them. Several handles can share one name.
            final Map<String, List<NativeDatabase>> dbMap = new TreeMap<>();

            for (final long dbHandle : dbHandles) {
                final NativeDatabase.Builder dbBuilder = new NativeDatabase.Builder().tmpSstLocation(tmpSstLocation).nativeAddress(dbHandle);

                dbBuilder.rocksdbAddress(rocksDbHandle);
                dbBuilder.starrocksKernel(kernelHandle);

                final String name = dbBuilder.getName();

                final long dictHandle = getDictionaryCf(dbHandle);
                dbBuilder.dictionary(dictHandle);

                final long valueHandle = getValueTableCf(dbHandle);
                dbBuilder.valueTable(valueHandle);

                final long aStatCharSetCf = getStatCharSetCf(dbHandle);
                dbBuilder.setStatCharSet(aStatCharSetCf);

                final long aStatPropSetCf = getStatPropSetCf(dbHandle);
                dbBuilder.setStatPropSet(aStatPropSetCf);

                final long aStatObjSetCf = getStatObjSetCf(dbHandle);
                dbBuilder.setStatObjSet(aStatObjSetCf);

                final long aStatTxCf = getStatTxCf(dbHandle);
                dbBuilder.setStatTxSet(aStatTxCf);

                final long aEqualityIndex = getEqualityIndex(dbHandle);
                dbBuilder.setEqualityIndex(aEqualityIndex);

                final long aEqualityTx = getEqualityTx(dbHandle);
                dbBuilder.setEqualityTx(aEqualityTx);

                // Databases the native side reports as not valid are still registered. Only the
                // flag records their state.
                dbBuilder.setValid(getIsValid(dbHandle));

                // The name read from the builder decides which group this handle joins.
                dbMap.computeIfAbsent(name, k -> new LinkedList<>()).add(dbBuilder.build());
            }

            // Several native databases may share a name, so they are grouped by name
            // and registered together under one versioned database manager.
            final ConcurrentMap<String, VersionedDatabaseManager> finalDbMap = new ConcurrentHashMap<>(dbMap.size());
            for (final Map.Entry<String, List<NativeDatabase>> dbEntry : dbMap.entrySet()) {
                final String name = dbEntry.getKey();
                // Each name gets one manager holding all native databases found under that name.
                finalDbMap.put(name, new VersionedDatabaseManager(name, txnStore, dbMngr, dbEntry.getValue(), tmpSstLocation, theMgr));
            }

            aWatch.stop();
            LOGGER.info("Native Kernel initialized in {}", aWatch.elapsed(TimeUnit.SECONDS));

            // The data directory comes from the options' Java field, which is still readable after
            // the native options were disposed.
            return new NativeStorageKernel(kernelHandle, txnStore, dbMngr, finalDbMap, tmpSstLocation, Paths.get(kernelOpts.dataDir), theMgr);

        } catch (final Throwable t) {
            //Dispose the native storage kernel if anything other than opening the kernel, fails.
            nativeDispose(kernelHandle);
            Throwables.propagateIfPossible(t, IOException.class);
            return null;
        }
    }

    /**
     * Mutable transaction store for this kernel.
     *
     * @return transaction store for the storage instance.
     */
    public MutableTransactionStore getTransactionStore() {
        return txnStore;
    }

    /**
     * Flush all databases.
     */
    @VisibleForTesting
    public void flushAllDatabases() {
        for (final Map.Entry<String, VersionedDatabaseManager> entry : dbMngrMap.entrySet()) {
            entry.getValue().flush();
        }
    }

    /*
     * Used by tests to vacuum the system and make sure that files have been dropped at the end of a test.
     * Databases left empty by the vacuum are removed and disposed.
     */
    @VisibleForTesting
    public void vacuumAllDatabases(final Txn activeTransaction) throws IOException {

        LOGGER.info("Vacuuming all databases");
        // Removing through the iterator is allowed on a ConcurrentHashMap view, and it is done
        // from inside the exclusive-operation callback for that same entry.
        final Iterator<Map.Entry<String, VersionedDatabaseManager>> entryIter = dbMngrMap.entrySet().iterator();
        final Set<String> ignore = Set.of("querylog", "catalog");
        while (entryIter.hasNext()) {
            final Map.Entry<String, VersionedDatabaseManager> entry = entryIter.next();
            try {
                // Each database is vacuumed while holding its exclusive lock. One whose vacuum
                // reports nothing remaining (zero or less) is removed from the map and disposed.
                mCancellationManager.executeExclusiveDatabaseOperation(entry.getKey(), "Vacuuming", null, cp -> {
                    final VersionedDatabaseManager aDatabaseManager = entry.getValue();
                    final int remaining = aDatabaseManager.vacuum(activeTransaction, cp);
                    if (remaining <= 0) {
                        LOGGER.info("Dropped database {}", entry.getKey());
                        entryIter.remove();
                        aDatabaseManager.dispose();
                    }
                    return null;
                });
            } catch (final IllegalStateException e) {
                if (!ignore.contains(entry.getKey())) {
                    throw e;
                }
            }
        }
    }

    public void vacuumDatabaseWithLock(final String dbName, final Txn mat) {
        mCancellationManager.executeExclusiveDatabaseOperation(dbName, "Vacuuming Database", null, cp -> {
            // cleanEmpty is false, so this path never removes the database from the map.
            vacuumDatabaseNoLock(dbName, mat, false, cp);
            return null;
        });
    }

    /**
     * Remove transactions and permanently get rid of data that have been marked as dropped.
     *
     * @return the vacuum result, or -1 if the database is unknown
     */
    public int vacuumDatabaseNoLock(final String dbName, final Txn mat, final boolean cleanEmpty, final CancelCheck theCP) throws IOException {
        // Returns -1 for an unknown name. A known database can also return zero or less from
        // vacuum, so a negative value alone does not mean the name was unknown.
        final VersionedDatabaseManager vdb = dbMngrMap.get(dbName);
        if (vdb != null) {
            final int s = vdb.vacuum(mat, theCP);
            // With cleanEmpty set, a database left with nothing is disposed and then removed from
            // the map.
            if (cleanEmpty && s <= 0) {
                vdb.dispose();
                dbMngrMap.remove(dbName);
            }
            return s;
        }
        return -1;
    }

    /**
     * Get all current database names from the native starrocks kernel.
     */
    public Set<String> getNativeDatabaseNames() {

        // A snapshot transaction at Long.MAX_VALUE sees the newest committed version of every
        // database. Names whose snapshot comes back null, for example because the database was
        // dropped, are filtered out below, so the result can be smaller than the map's key set.
        final TxnImpl tx = new TxnImpl(Long.MAX_VALUE, IsolationLevel.SNAPSHOT_ISOLATION, Txn.State.ACTIVE, false);

        // Streams.unchecked lets the IOException from getDatabase cross the stream lambda. Each
        // lookup registers its own cancellation point through the two-argument getDatabase.
        return dbMngrMap.keySet().stream().map(Streams.unchecked(db -> getDatabase(db, tx))).filter(Objects::nonNull).map(NativeDatabase::name).collect(Collectors.toSet());
    }

    /**
     * Kernel options
     */
    public static class KernelOptions extends ThreadUnsafeNativeObject {

        /**
         * Kept on the Java side because open() derives the temporary SST directory from it.
         */
        private final String dataDir;

        // gets a newly initialized native options
        KernelOptions(final String theDataDir, final long theNativeAddress) {
            super(theNativeAddress);
            dataDir = theDataDir;
        }

        /**
         * Configures Drasator to use `memoryBudget` bytes
         *
         * @param memoryBudget the preferred memory total.
         * @return KernelOptions
         */
        public KernelOptions setMemoryBudget(final long memoryBudget) {
            setMemoryBudgetInternal(nativeAddress, memoryBudget);
            return this;
        }

        /**
         * Maps each predefined ratio to the native mode number 1 to 4. A mode with no case here
         * throws UnsupportedOperationException.
         */
        private int getStarrocksMode(final PredefinedMemoryRatio mode) {
            final int starrocksMode;
            switch (mode) {
                case DEFAULT:
                    starrocksMode = 1;
                    break;

                case READ_OPTIMIZED:
                    starrocksMode = 2;
                    break;

                case WRITE_OPTIMIZED:
                    starrocksMode = 3;
                    break;

                case BULK_LOAD:
                    starrocksMode = 4;
                    break;

                default:
                    throw new UnsupportedOperationException("Unknown memory mode");
            }
            return starrocksMode;
        }
        /**
         * Configures Drasator to use one of several predefined ratios of memory between its different components.
         *
         * @param mode the preferred memory ratios.
         * @return KernelOptions
         */
        public KernelOptions setMemoryMode(final PredefinedMemoryRatio mode) {

            final int aStarrocksMode = getStarrocksMode(mode);

            // The mode is set before the weights, and every weight below is applied under that
            // same mode number.
            setMemoryModeInternal(nativeAddress, aStarrocksMode);

            final ImmutableMap<MemoryConfiguration.StarrocksComponent, Integer> aRatiosMap = mode.getStarrocksRatios();

            for (final Map.Entry<MemoryConfiguration.StarrocksComponent, Integer> aEntry : aRatiosMap.entrySet()) {
                // Ratios are percentages turned into fractions, so 25 becomes 0.25f. Components
                // missing from the map, or with no case in the switch, are left as they were.
                final float aValue = aEntry.getValue() / 100.0f;
                switch (aEntry.getKey()) {
                    case MEMTABLE:
                        setMemoryMemtableWeights(aStarrocksMode, aValue);
                        break;
                    case BLOCK_CACHE:
                        setMemoryBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case DICT_BLOCK_CACHE:
                        setMemoryDictBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case TXN_BLOCK_CACHE:
                        setMemoryTxnBlockCacheWeights(aStarrocksMode, aValue);
                        break;
                    case UNTRACKED_MEMORY:
                        setMemoryUntrackedMemoryWeight(aStarrocksMode, aValue);
                        break;

                }
            }

            return this;
        }

        private void setMemoryMemtableWeights(final int theStarrocksMode, final float theValue) {
            setMemoryMemtableWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryBlockCacheWeights(final int theStarrocksMode, final float theValue) {
            setMemoryBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryDictBlockCacheWeights(final int theStarrocksMode, final float theValue) {
            setMemoryDictBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryTxnBlockCacheWeights(final int theStarrocksMode, final float theValue) {
            setMemoryTxnBlockCacheWeightsInternal(nativeAddress, theStarrocksMode, theValue);
        }

        private void setMemoryUntrackedMemoryWeight(final int theStarrocksMode, final float theValue) {
            setMemoryUntrackedMemoryWeightInternal(nativeAddress, theStarrocksMode, theValue);
        }

        /**
         * Set to `true` to tell Drasator to have RocksDB gather all of its native statistics.
         *
         * @param gatherRocksNativeStatistics Whether to generate and expose the native RocksDB statistics or not.
         * @return KernelOptions
         */
        public KernelOptions setGatherRocksNativeStatistics(final boolean gatherRocksNativeStatistics) {
            setGatherRocksNativeStatisticsInternal(nativeAddress, gatherRocksNativeStatistics);
            return this;
        }

        /**
         * Sets the total number of levels for the column family levels that use an LSM tree. This
         * should be a positive integer.
         *
         * @param theNumCfLevels the total number of column family levels that utilize an LSM tree.
         * @return KernelOptions
         */
        public KernelOptions setNumCfLevels(final int theNumCfLevels) {

            Preconditions.checkArgument(theNumCfLevels > 0, "Cannot use a non-positive integer for column family levels! Attempted value: " + theNumCfLevels);

            setNumCfLevelsInternal(nativeAddress, theNumCfLevels);
            return this;
        }

        /**
         * Configures RocksDB thread pool to use specified number of threads.
         *
         * @param theParallelism new parallelism
         * @return KernelOptions
         */
        public KernelOptions setParallelism(final int theParallelism) {

            Preconditions.checkArgument(theParallelism > 0, "Cannot use a non-positive integer for parallelism! Attempted value: " + theParallelism);

            final int aNumberOfCores = Runtime.getRuntime().availableProcessors();
            // Values above twice the core count are only warned about and are still applied. With
            // 8 cores, a value of 17 or more warns.
            if (theParallelism > (2 * aNumberOfCores)) {
                LOGGER.warn(
                            "Setting the native parallelism to " + theParallelism + "; the number of cores is " + aNumberOfCores + ". This will probably not perform very well. Are you sure?");
            }

            setParallelismInternal(nativeAddress, theParallelism);
            return this;
        }

        /**
         * Set the bits per key to use in the bloom filters. This value must be a non-negative integer.
         *
         * @param theBloomBitsPerKey the bits per key to use in bloom filter creation. Set to 0 to disable bloom filters.
         * @return KernelOptions
         */
        public KernelOptions setBloomBitsPerKey(final int theBloomBitsPerKey) {
            // Zero is accepted and, per the setter's doc, turns bloom filters off.
            Preconditions.checkArgument(theBloomBitsPerKey >= 0, "Cannot use a negative integer for bloom filter bit size! Attempted value: " + theBloomBitsPerKey);
            setBloomBitsPerKeyInternel(nativeAddress, theBloomBitsPerKey);
            return this;
        }

        /**
         * Controls whether duplicate databases are cleaned up when the kernel starts. When set to false, duplicate databases are retained.
         *
         * @param cleanDuplicateDatabases
         * @return KernelOptions
         */
        public KernelOptions setCleanDuplicateDatabases(final boolean cleanDuplicateDatabases) {
            setCleanDuplicateDatabasesInternal(nativeAddress, cleanDuplicateDatabases);
            return this;
        }

        /**
         * Whether to encode the commit timestamp in the lineage stored with the database. Turning this off will reduce data overhead, but lose some information that may be useful for bug hunting.
         *
         * @param encodeCommitTsInLineage whether to encode the transaction ids in database commit metadata
         * @return KernelOptions
         */
        public KernelOptions setEncodeCommitInLineage(final boolean encodeCommitTsInLineage) {
            setEncodeCommitInLineageInternal(nativeAddress, encodeCommitTsInLineage);
            return this;
        }

        /**
         * Sets the column family data block size. The size should be a positive integer greater than or equal to OS page size.
         *
         * @param theBlockSizeBytes the block size in bytes
         * @return KernelOptions
         */
        public KernelOptions setBlockSize(final long theBlockSizeBytes) {

            Preconditions.checkArgument(theBlockSizeBytes > 0, "Cannot use a non-positive integer for block size! Attempted value: " + theBlockSizeBytes);

            // The page-size check runs only when Unsafe is available. Without it, any positive
            // size is applied with no warning. With a 4096-byte page, a 1024-byte block warns and
            // is still applied.
            if (UnsafeUtil.UNSAFE_AVAILABLE) {
                final int osPageSize = UnsafeUtil.UNSAFE.pageSize();
                if (theBlockSizeBytes < osPageSize) {
                    LOGGER.warn(
                                "Setting the block size to a value smaller than the OS page size will likely waste disk space" +
                                "and time. Are you sure you want to do this? Attempted setting: " +
                                theBlockSizeBytes + ", os page size: " + osPageSize);
                }
            }

            setBlockSizeInternal(nativeAddress, theBlockSizeBytes);
            return this;
        }

        /**
         * If set, the the block cache will have a strict capacity. This means that when the block cache begins to become over-subscribed, no new blocks will be added. Instead an exception will be thrown when
         * attempting to make reads that will require new blocks to be allocated.
         *
         * @param theStrictCapacity Whether or not to use strict capacity in the block cache.
         */
        public KernelOptions setStrictBlockCacheCapacity(final boolean theStrictCapacity) {
            setBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Set this to true to cache the index blocks associated with a column families SST files in the block cache.
         *
         * @param cacheIndexBlocks
         * @return KernelOptions
         */
        public KernelOptions setCacheIndexBlocks(final boolean cacheIndexBlocks) {
            setCacheIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * If set, the the dictionary block cache will have a strict capacity. This means that when the block cache begins to become over-subscribed, no new blocks will be added. Instead an exception will be
         * thrown when attempting to make reads that will require new blocks to be allocated.
         *
         * @param theStrictCapacity Whether or not to use strict capacity in the block cache.
         */
        public KernelOptions setStrictDictionaryBlockCacheCapacity(final boolean theStrictCapacity) {
            setDictionaryBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Sets the size for a single in-memory dictionary with RocksDB. The size should be a positive integer.
         *
         * @param theDictWriteBufferSize the number of bytes to use for the dictionary write buffer.
         * @return KernelOptions
         */
        public KernelOptions setDictionaryWriteBufferSize(final long theDictWriteBufferSize) {

            // Zero passes this check, and only negative sizes are rejected.
            Preconditions
                        .checkArgument(theDictWriteBufferSize >= 0, "Cannot use a non-positive integer for the dictionary write buffer size! Attempted value: " + theDictWriteBufferSize);

            setDictionaryWriteBufferSizeInternal(nativeAddress, theDictWriteBufferSize);
            return this;
        }

        /**
         * Set this to true to cache the index blocks associated with a column families SST files in the block cache.
         *
         * @param cacheIndexBlocks
         * @return KernelOptions
         */
        public KernelOptions setCacheDictionaryIndexBlocks(final boolean cacheIndexBlocks) {
            setCacheDictionaryIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * If set, the the Txn store block cache will have a strict capacity. This means that when the block cache begins to become over-subscribed, no new blocks will be added. Instead an exception will be
         * thrown when attempting to make reads that will require new blocks to be allocated.
         *
         * @param theStrictCapacity Whether or not to use strict capacity in the Txn store block cache.
         */
        public KernelOptions setStrictTxnBlockCacheCapacity(final boolean theStrictCapacity) {
            setTxnBlockCacheStrictCapacityInternal(nativeAddress, theStrictCapacity);
            return this;
        }

        /**
         * Sets the size for a single in-memory Txn store with RocksDB. The size should be a positive integer.
         *
         * @param writeBufferSize the number of bytes to use for the Txn store write buffer.
         * @return KernelOptions
         */
        public KernelOptions setTxnWriteBufferSize(final long writeBufferSize) {

            // Zero passes this check, and only negative sizes are rejected.
            Preconditions.checkArgument(writeBufferSize >= 0, "Cannot use a non-positive integer for the Txn write buffer size! Attempted value: " + writeBufferSize);

            setTxnWriteBufferSizeInternal(nativeAddress, writeBufferSize);
            return this;
        }

        /**
         * Set this to true to cache the index blocks associated with a transaction store's SST files in the block cache.
         *
         * @param cacheIndexBlocks
         * @return KernelOptions
         */
        public KernelOptions setCacheTxnIndexBlocks(final boolean cacheIndexBlocks) {
            setCacheTxnIndexBlocksInternal(nativeAddress, cacheIndexBlocks);
            return this;
        }

        /**
         * Sets {@code max_total_wal_size}. This value is the maximum number of bytes that will be retained in the write ahead log. Older files are removed oldest first. This should be a non-negative integer.
         *
         * @param theMaxWalSize the number of bytes to use for the wal size limit.
         * @return KernelOptions
         */
        public KernelOptions setMaxWalSize(final long theMaxWalSize) {

            // Zero passes this check, and only negative values are rejected.
            Preconditions.checkArgument(theMaxWalSize >= 0, " Cannot use a non-positive integer for the max wal file size! Attempted value: " + theMaxWalSize);

            setMaxWalSizeInternal(nativeAddress, theMaxWalSize);
            return this;
        }

        /**
         * Sets {@code wal_flush_seconds}. When a positive value is set the write ahead log is flushed on a background thread after approximately this many seconds.
         *
         * @param theWalFlushSeconds The number of seconds after the wal is flushed.
         * @return KernelOptions
         */
        public KernelOptions setWalFlushSeconds(final int theWalFlushSeconds) {

            // Zero passes this check, and only negative values are rejected.
            Preconditions.checkArgument(theWalFlushSeconds >= 0, " Cannot use a non-positive integer for wal flush seconds! Attempted value: " + theWalFlushSeconds);

            setWalFlushSecondsInternal(nativeAddress, theWalFlushSeconds);
            return this;
        }

        /**
         * Sets {@code WALRecoveryMode::kSkipAnyCorruptedRecords }. This sets the RocksDB WALRecoveryMode to {@code WALRecoveryMode::kSkipAnyCorruptedRecords}. Corruption in recovery files is ignored, including corruption that should
         * result in recovery failure.
         *
         * @param skipCorrupted If set to true, the {@code WALRecoveryMode::kSkipAnyCorruptedRecords} WAL recovery mode is used. Otherwise {@code WALRecoveryMode::kPointInTimeRecovery} is used.
         * @return KernelOptions
         */
        public KernelOptions setWalRecoverySkipCorrupted(final boolean skipCorrupted) {
            setWalRecoverySkipCorruptedInternal(nativeAddress, skipCorrupted);
            return this;
        }

        /**
         * Sets the initial MAT timestamp to use when the WAL file is opened. If no WAL file is opened then this has no effect.
         *
         * @param theInitialTimestamp the timestamp to use for identifying the initial transaction.
         * @return KernelOptions
         */
        public KernelOptions setInitialMatTimestamp(final long theInitialTimestamp) {

            // Zero is accepted as an initial timestamp.
            Preconditions.checkArgument(theInitialTimestamp >= 0, "Cannot use a non-positive integer for the initial WAL timestamp! Attempted value: " + theInitialTimestamp);

            setInitialMatTimestampInternal(nativeAddress, theInitialTimestamp);
            return this;
        }

        /**
         * Sets {@code info_log_level}! Controls the log level in rocksdb. 0 == most verbose, 5 == error only.
         *
         * @param theInfoLogLevel between 0 and 5.
         * @return KernelOptions
         */
        public KernelOptions setInfoLogLevel(final int theInfoLogLevel) {

            // Together with the next check, this limits the level to 0 through 5 inclusive.
            Preconditions.checkArgument(theInfoLogLevel >= 0, " Cannot use a non-positive integer for the info log level! Attempted value: " + theInfoLogLevel);
            Preconditions.checkArgument(theInfoLogLevel <= 5, " Cannot use a integer larger than 5 for the info log level! Attempted value: " + theInfoLogLevel);

            setInfoLogLevelInternal(nativeAddress, theInfoLogLevel);
            return this;
        }

        /**
         * Sets {@code info_log_max_size}. Maximum RocksDB info log file size.
         *
         * @param theInfoLogMaxSize maximum info log file sized in bytes.
         * @return KernelOptions
         */
        public KernelOptions setInfoLogMaxSize(final long theInfoLogMaxSize) {

            Preconditions
                        .checkArgument(theInfoLogMaxSize >= 0, " Cannot use a non-positive integer for the info log max size! Attempted value: " + theInfoLogMaxSize);

            setInfoLogMaxSizeInternal(nativeAddress, theInfoLogMaxSize);
            return this;
        }

        /**
         * Sets {@code info_log_keep_num}. Maximum number of RocksDB info logs to keep
         *
         * @param theInfoLogKeepNum the number of logs to keep.
         * @return KernelOptions
         */
        public KernelOptions setInfoLogKeepNum(final int theInfoLogKeepNum) {

            // Zero passes this check, and only negative counts are rejected.
            Preconditions.checkArgument(theInfoLogKeepNum >= 0, " Cannot use a non-positive integer for the info log keep number! Attempted value: " + theInfoLogKeepNum);

            setInfoLogKeepNumInternal(nativeAddress, theInfoLogKeepNum);
            return this;
        }

        /**
         * Sets {@code info_log_stats_dump_sec}. Frequency (in seconds) with which to dump RocksDB statistics.
         *
         * @param theInfoLogStatsDumpSec the number of seconds to wait between creating logs.
         * @return KernelOptions
         */
        public KernelOptions setInfoLogStatsDumpSec(final long theInfoLogStatsDumpSec) {

            Preconditions
                        .checkArgument(theInfoLogStatsDumpSec >= 0, " Cannot use a non-positive integer for the info log keep number! Attempted value: " + theInfoLogStatsDumpSec);

            setInfoLogStatsDumpSecInternal(nativeAddress, theInfoLogStatsDumpSec);
            return this;
        }

        public KernelOptions setStarrocksEnableSnmp(final boolean theStarrocksEnableSnmp) {
            setStarrocksEnableSnmpInternal(nativeAddress, theStarrocksEnableSnmp);
            return this;
        }

        public KernelOptions setEnvOptionsMmapReads(final boolean theEnvOptionsMmapReads) {
            setEnvOptionsMmapReadsInternal(nativeAddress, theEnvOptionsMmapReads);
            return this;
        }

        public KernelOptions setEnvOptionsMmapWrites(final boolean theEnvOptionsMmapWrites) {
            setEnvOptionsMmapWritesInternal(nativeAddress, theEnvOptionsMmapWrites);
            return this;
        }

        /*
         * If true, then use O_DIRECT to read data files
         */
        public KernelOptions setEnvOptionsDirectReads(final boolean theEnvOptionsDirectReads) {
            setEnvOptionsDirectReadsInternal(nativeAddress, theEnvOptionsDirectReads);
            return this;
        }

        /*
         * If true, then use O_DIRECT to write data files
         */
        public KernelOptions setEnvOptionsDirectWrites(final boolean theEnvOptionsDirectWrites) {
            setEnvOptionsDirectWritesInternal(nativeAddress, theEnvOptionsDirectWrites);
            return this;
        }

        /**
         * If true, then we can use hard links
         *
         * @param theEnvOptionsHardLinks
         * @return KernelOptions
         */
        public KernelOptions setEnvOptionsHardLinks(final boolean theEnvOptionsHardLinks) {
            setEnvOptionsHardLinksInternal(nativeAddress, theEnvOptionsHardLinks);
            return this;
        }

        /**
         * Set the time in minutes between checkpoints.
         *
         * @param theCheckpointSystemIntervalMinutes
         * @return KernelOptions
         */
        public KernelOptions setCheckpointSystemIntervalMinutes(final int theCheckpointSystemIntervalMinutes) {
            setCheckpointSystemIntervalMinutesInternal(nativeAddress, theCheckpointSystemIntervalMinutes);
            return this;
        }

        /**
         * Set the number of interval checkpoints to keep.
         *
         * @param theCheckpointSystemIntervalsKeep
         * @return KernelOptions
         */
        public KernelOptions setCheckpointSystemIntervalsKeep(final int theCheckpointSystemIntervalsKeep) {
            setCheckpointSystemIntervalsKeepInternal(nativeAddress, theCheckpointSystemIntervalsKeep);
            return this;
        }

        /**
         * Set the number of days to keep checkpoints.
         *
         * @param theCheckpointSystemDaysKeep
         * @return KernelOptions
         */
        public KernelOptions setCheckpointSystemDaysKeep(final int theCheckpointSystemDaysKeep) {
            setCheckpointSystemDaysKeepInternal(nativeAddress, theCheckpointSystemDaysKeep);
            return this;
        }

        /**
         * Set the number of weeks to keep checkpoints.
         *
         * @param theCheckpointSystemWeeksKeep
         * @return KernelOptions
         */
        public KernelOptions setCheckpointSystemWeeksKeep(final int theCheckpointSystemWeeksKeep) {
            setCheckpointSystemWeeksKeepInternal(nativeAddress, theCheckpointSystemWeeksKeep);
            return this;
        }

        public KernelOptions setErrorInjectionEnabled(final boolean theErrorInjectionEnabled) {
            setErrorInjectionEnabledInternal(nativeAddress, theErrorInjectionEnabled);
            return this;
        }

        public KernelOptions setSystemDBRestoreEnabled(final boolean theSystemDBRestoreEnabled) {
            setSystemDBRestoreEnabledInternal(nativeAddress, theSystemDBRestoreEnabled);
            return this;
        }

        public KernelOptions setSystemDBOptimizeEnabled(final boolean theSystemDBOptimizeEnabled) {
            setSystemDBOptimizeEnabledInternal(nativeAddress, theSystemDBOptimizeEnabled);
            return this;
        }

        public KernelOptions setDrasatorHome(final String theDrasatorHome) {
            setDrasatorHomeInternal(nativeAddress, theDrasatorHome);
            return this;
        }

        public KernelOptions setOverloadOptimizeThreads(final boolean theOverloadOptimizeThreads) {
            setOverloadOptimizeThreadsInternal(nativeAddress, theOverloadOptimizeThreads);
            return this;
        }

        public KernelOptions setServerKeyFilename(final String theServerKeyFilename) {
            setServerKeyFilenameInternal(nativeAddress, theServerKeyFilename);
            return this;
        }

        public KernelOptions setServerPassPhrase(final String theServerPassPhrase) {
            setServerPassPhraseInternal(nativeAddress, theServerPassPhrase);
            return this;
        }

        public KernelOptions setProtectedFilename(final String theProtectedPropertyName, final String theProtectedFilename) {
            setProtectedFilenameInternal(nativeAddress, theProtectedPropertyName, theProtectedFilename);
            return this;
        }

        @Override
        protected void disposeInternal(final long nativeAddress) {
            dispose_options(nativeAddress);
        }

        String getDataDirectory() {
            return dataDir;
        }
    }


    /**
     * Create a new set of {@link KernelOptions}.
     *
     * @return a newly initialized KernelOptions.
     */
    public static KernelOptions newOptions(final String dataDir) {
        // The Java data directory and the native options are created from the same string.
        return new KernelOptions(dataDir, newNativeOptions(dataDir));
    }

    public Collection<String> checkpoint(final String dbName, final Options theOptions) {
        // The options reach the native side only as their string form.
        final String aOptions = theOptions.toString();
        final String[] reply = checkpointInternal(nativeAddress, dbName, aOptions);
        // The native reply array is copied into a new mutable list.
        return Lists.newArrayList(reply);
    }

    public ServerKeyManager getServerKeyManager() {
        return mServerKeyManager;
    }
    public ProcessManager getNativeProcessManager() {
        // A new manager is returned on each call. It reads nativeAddress() on every request rather
        // than capturing it once.
        return new ProcessManager() {
            @Override
            @Nonnull
            public Collection<ProcessInfo> getAllProcesses(Options options) throws DrasatorException {
                NativeProcessInfo[] processes = nativeProcesses(nativeAddress());
                // A null array from the native side is reported as no processes.
                if (processes == null) return new ArrayList<>();
                final ArrayList<ProcessInfo> infos = new ArrayList<>();
                for (NativeProcessInfo i : processes) {
                    infos.add(i.info());
                }
                return infos;
            }
            @Override
            public void filterProcesses(Predicate<ProcessInfo> filter, Consumer<ProcessInfo> sink) {
                NativeProcessInfo[] processes = nativeProcesses(nativeAddress());
                if (processes != null) {
                    for (NativeProcessInfo i : processes) {
                        ProcessInfo info = i.info();
                        if (filter.test(info)) {
                            sink.accept(info);
                        }
                    }
                }
            }
            @Override
            @Nonnull
            public ProcessInfo getProcess(String id) throws DrasatorException {
                NativeProcessInfo i = nativeProcess(nativeAddress(), id);
                // An unknown id is reported by throwing ProcessNotFoundException, never by
                // returning null.
                if (i != null) return i.info();
                else throw ProcessNotFoundException.create(id);
            }
            @Override
            public void cancelProcess(String id) throws DrasatorException {
                // Native processes cannot be cancelled through this manager.
                throw new UnsupportedOperationException("cancelProcess() is not supported");
            }
        };
    }

    /**
     * Stores the transaction's begin timestamp as decimal UTF-8 text under the file name given by
     * type, such as CREATE_TX_MARKER. A begin timestamp of 42 gives a file holding exactly "42".
     * CREATE with TRUNCATE_EXISTING makes a second write replace the earlier marker rather than
     * append to it.
     */
    public static void writeTxMarkerFile(Path directory, Txn tx, String type) throws IOException {
        final Path marker = directory.resolve(type);
        try (OutputStream s = Files.newOutputStream(marker, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            s.write(String.valueOf(tx.beginTimestamp()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns empty when the marker is absent, cannot be read, does not parse as a long, or names
     * a transaction the store no longer has (NoSuchElementException). The text is parsed without
     * trimming, so a marker holding "42" followed by a newline also gives empty.
     */
    public Optional<Txn> readTxMarkerFile(Path directory, String type) {
        final Path marker = directory.resolve(type);
        if (Files.exists(marker)) {
            try {
                String content = new String(Files.readAllBytes(marker), StandardCharsets.UTF_8);
                long txnId = Long.parseLong(content);
                return Optional.of(txnStore.getTransaction(txnId));
            } catch (NoSuchElementException|IOException|NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static native long newNativeOptions(String theDataDir);

    private static native void dispose_options(long theOptionsAddress);

    private static native void setMemoryBudgetInternal(long theNativeAddress, long theMemoryBudget);

    private static native void setMemoryModeInternal(long theNativeAddress, int theStarrocksMode);

    private static native void setBloomBitsPerKeyInternel(long theNativeAddress, int theBloomBitsPerKey);

    private static native void setCleanDuplicateDatabasesInternal(long theNativeAddress, boolean theValue);

    private static native void setEncodeCommitInLineageInternal(long theNativeAddress, boolean theValue);

    private static native void setParallelismInternal(final long theNativeAddress, final int theParallelism);

    private static native void setGatherRocksNativeStatisticsInternal(final long theNativeAddress, final boolean theValue);

    private static native void setNumCfLevelsInternal(final long theNativeAddress, final int theNumCfLevels);

    private static native void setBlockSizeInternal(long theNativeAddress, long theBlockSizeBytes);

    private static native void setBlockCacheStrictCapacityInternal(long theNativeAddress, boolean theValue);

    private static native void setCacheIndexBlocksInternal(long theNativeAddress, boolean theValue);

    private static native void setDictionaryBlockCacheStrictCapacityInternal(long theNativeAddress, boolean theValue);

    private static native void setDictionaryWriteBufferSizeInternal(long theNativeAddress, long theBufferSize);

    private static native void setCacheDictionaryIndexBlocksInternal(long theNativeAddress, boolean theValue);

    private static native void setTxnBlockCacheStrictCapacityInternal(long theNativeAddress, boolean theValue);

    private static native void setTxnWriteBufferSizeInternal(long theNativeAddress, long theBufferSize);

    private static native void setCacheTxnIndexBlocksInternal(long theNativeAddress, boolean theValue);

    private static native void setMaxWalSizeInternal(final long theNativeAddress, final long theMaxWalSize);

    private static native void setWalFlushSecondsInternal(long theNativeAddress, int theWalFlushSeconds);

    private static native void setWalRecoverySkipCorruptedInternal(long theNativeAddress, boolean theValue);

    private static native void setErrorInjectionEnabledInternal(long theNativeAddress, boolean theValue);

    private static native void setSystemDBRestoreEnabledInternal(long theNativeAddress, boolean theValue);

    private static native void setSystemDBOptimizeEnabledInternal(long theNativeAddress, boolean theValue);

    private static native void setDrasatorHomeInternal(long theNativeAddress, String theDrasatorHome);

    private static native void setOverloadOptimizeThreadsInternal(long theNativeAddress, boolean theValue);

    private static native void setServerKeyFilenameInternal(long theNativeAddress, String theServerKeyFilename);

    private static native void setServerPassPhraseInternal(long theNativeAddress, String theServerPassPhrase);

    private static native void setProtectedFilenameInternal(long theNativeAddress, String theProtectedPropertyName, String theProtectedFilename);

    private static native void setInitialMatTimestampInternal(final long theNativeAddress, final long theInitialTimestamp);

    private static native void setInfoLogLevelInternal(final long theNativeAddress, final int theInfoLogLevel);

    private static native void setInfoLogMaxSizeInternal(final long theNativeAddress, final long theInfoLogMaxSize);

    private static native void setInfoLogKeepNumInternal(final long theNativeAddress, final int theInfoLogKeepNum);

    private static native void setInfoLogStatsDumpSecInternal(final long theNativeAddress, final long theInfoLogStatsDumpSec);

    private static native void setStarrocksEnableSnmpInternal(final long theNativeAddress, final boolean theValue);

    private static native void setEnvOptionsMmapReadsInternal(final long theNativeAddress, final boolean theValue);

    private static native void setEnvOptionsMmapWritesInternal(final long theNativeAddress, final boolean theValue);

    private static native void setEnvOptionsDirectReadsInternal(final long theNativeAddress, final boolean theValue);

    private static native void setEnvOptionsDirectWritesInternal(final long theNativeAddress, final boolean theValue);

    private static native void setEnvOptionsHardLinksInternal(final long theNativeAddress, final boolean theValue);

    private static native void setCheckpointSystemIntervalMinutesInternal(final long theNativeAddress, final int theValue);

    private static native void setCheckpointSystemIntervalsKeepInternal(final long theNativeAddress, final int theValue);

    private static native void setCheckpointSystemDaysKeepInternal(final long theNativeAddress, final int theValue);

    private static native void setCheckpointSystemWeeksKeepInternal(final long theNativeAddress, final int theValue);

    private static native void setMemoryMemtableWeightsInternal(long theNativeAddress, int theStarrocksMode, float theValue);

    private static native void setMemoryBlockCacheWeightsInternal(long theNativeAddress, int theStarrocksMode, float theValue);

    private static native void setMemoryDictBlockCacheWeightsInternal(long theNativeAddress, int theStarrocksMode, float theValue);

    private static native void setMemoryTxnBlockCacheWeightsInternal(long theNativeAddress, int theStarrocksMode, float theValue);

    private static native void setMemoryUntrackedMemoryWeightInternal(long theNativeAddress, int theStarrocksMode, float theValue);

    // disposes the native storage kernel
    private static native void nativeDispose(long theNativeAddress);

    // assumes the library is loaded
    private static native long open(long theOptionsAddress) throws IOException;


    private static native long getTxnStorePointer(long theKernelHandle);



    // lookup all persisted databases
    private static native long[] getOpenDatabases(long theKernelHandle);

    // lookup database manager
    private static native long getDatabaseManager(long theKernelHandle);

    // lookup rocksDB handle
    private static native long getRocksDbHandle(long theKernelHandle);

    // lookup dictionary handle
    private static native long getDictionaryCf(long theDbHandle);

    // lookup value table handle
    private static native long getValueTableCf(long theDbHandle);

    // lookup stat char set handle
    private static native long getStatCharSetCf(long theDbHandle);

    // lookup stat prop set handle
    private static native long getStatPropSetCf(long theDbHandle);

    // lookup stat obj set handle
    private static native long getStatObjSetCf(long theDbHandle);

    // lookup stat tx set handle
    private static native long getStatTxCf(long theDbHandle);

    private static native long getEqualityIndex(long theDbHandle);

    private static native long getEqualityTx(long theDbHandle);

    private static native boolean getIsValid(long theDbHandle);

    private static native void setupLogging(final String theLogConfig);

    private static native void getStatsInternal(long theNativeAddress, ByteBuffer theBuffer);

    public static native void renameDatabase(long theNativeAddress, String theOldName, String theNewName);

    private static native void cancelAllBackgroundWork(long theNativeAddress);

    private static native String[] checkpointInternal(long theNativeAddress, String theDbName, String theOptions);

    private static native NativeProcessInfo[] nativeProcesses(long theNativeAddress);

    private static native NativeProcessInfo nativeProcess(long theNativeAddress, String theID);
}
