/*
 * Wraps a native database handle and gives Java code its index views, key-value stores, statistics
 * and maintenance jobs. Index wrappers for the ternary, binary and unary orders and the single
 * context index are built lazily from native handles and cached, so concurrent callers share one
 * instance and a thread that loses the race disposes its duplicate. The stored order sets and the
 * name are fetched once through double-checked locking on volatile fields. Vacuuming and
 * compaction run on executors, and dictionary compaction is tracked by the async process manager
 * so that disposeInternal can wait for it before it releases indexes, stores and the native
 * database. The constructor is private, so instances come from the nested Builder.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.process.Liveness;
import com.drasator.starrocks.AsyncRocksDBProcessManager;
import com.drasator.starrocks.ColumnFamilyException;
import com.drasator.starrocks.DictionaryVacuum;
import com.drasator.starrocks.NativeDictionaryListener;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.StatisticVacuumingManager;
import com.drasator.starrocks.ThreadSafeNativeObject;
import com.drasator.starrocks.metrics.NativeDatabaseStatistics;
import com.drasator.starrocks.metrics.NativeIndexStatistics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.util.concurrent.ListeningExecutorService;

public class NativeDatabase extends ThreadSafeNativeObject {

    /**
     * Passed to the process manager's await in each round of awaitDictionaryVacuuming; when it
     * elapses, that method either runs the cancel check and waits again or rethrows the timeout.
     */
    private static final int AWAIT_TERMINATION_TIMEOUT = 10_000;

    /**
     * Read once from a system property when the class loads, and false by default; when true, the
     * constructor prints ternary level stats and statistics() also reads the ternary level
     * metadata.
     */
    public static final boolean ENABLE_TERNARY_LEVEL_STATS = SystemUtil.getPropertyAsBoolean("com.drasator.starrocks.ternary.stats", false);

    /**
     * Filled once by ternaryOrders under the instance lock; volatile so the unlocked first read in
     * double-checked locking sees a fully built set.
     */
    private volatile Set<TernaryOrder> mTernaryOrders;
    private volatile Set<BinaryOrder> mBinaryOrders;
    private volatile  Set<UnaryOrder> mUnaryOrders;

    // NOTE: lazy initialized
    private final ConcurrentHashMap<TernaryOrder, NativeTernaryIndex> ternaryIndexCache= new ConcurrentHashMap<>(TernaryOrder.values().length);
    /**
     * Values are created on first request by binaryIndex; later requests for the same order return
     * the cached wrapper.
     */
    private final ConcurrentHashMap<BinaryOrder, NativeBinaryIndex> binaryIndexCache = new ConcurrentHashMap<>(BinaryOrder.values().length);
    private final ConcurrentHashMap<UnaryOrder, NativeUnaryIndex> unaryIndexCache = new ConcurrentHashMap<>(UnaryOrder.values().length);
    /**
     * Holds the single context index once contextIndex or hasContextIndex has created it; it is
     * null until then and is not reset anywhere in this class.
     */
    private final AtomicReference<NativeContextIndex> ctxRef = new AtomicReference<>(null);

    /**
     * Value taken from the builder and reported by isDatabaseValid; it is separate from the
     * inherited isValid() that the getters check as a precondition.
     */
    private final boolean mIsDatabaseValid;

    /**
     * Address of the StarrocksKernel
     */
    private final long mStarrocksKernelAddress;

    /**
     * Indicates the compression being used by this database
     */
    private final byte mCompression;
    /**
     * Filled lazily by name() from native code, or written directly by setName.
     */
    private volatile String dbName;
    private final Path mTmpSstLocation;

    /**
     * Each store wraps a handle passed in through the builder and shares the kernel address and
     * this database; flush and disposeInternal process all eight stores.
     */
    private final NativeKVStore mDictCf;
    private final NativeKVStore mValueCf;
    private final NativeKVStore mStatCharSetCf;
    private final NativeKVStore mStatPropSetCf;
    private final NativeKVStore mStatObjSetCf;
    private final NativeKVStore mStatTxCf;
    private final NativeKVStore mEqualityTxCf;
    private final NativeKVStore mEqualityIndexCf;

    /**
     * Built on the same process manager as dictionary compaction, so awaitDictionaryVacuuming
     * waits for the work of both.
     */
    private final StatisticVacuumingManager mStatisticVacuumingManager;
    private final AsyncRocksDBProcessManager mAsyncRocksDBProcessManager;
    /**
     * Read and replaced only while holding this instance's monitor in vacuumIndexes.
     */
    private Future<Void> vacuumTask;


    private NativeDatabase(long theStarrocksKernelAddress, long theNativeAddress, Path theTmpSstLocation, byte theCompression,
                           boolean theIsValid, long dictAddress, long valueAddress, long statCharSetCf, long statPropSetCf, long statObjSetCf, long statTxCf, long equalityTxCf, long equalityIndexSetCf) {
        super(theNativeAddress);
        mCompression = theCompression;
        mTmpSstLocation = theTmpSstLocation;
        mStarrocksKernelAddress = theStarrocksKernelAddress;
        // The process manager must exist before the statistic vacuuming manager is constructed,
        // because that manager receives it.
        mAsyncRocksDBProcessManager = new AsyncRocksDBProcessManager();
        mStatisticVacuumingManager = new StatisticVacuumingManager(theNativeAddress, mAsyncRocksDBProcessManager);
        mDictCf = new NativeKVStore(dictAddress, theStarrocksKernelAddress, this);
        mValueCf = new NativeKVStore(valueAddress, theStarrocksKernelAddress, this);
        mStatCharSetCf = new NativeKVStore(statCharSetCf, theStarrocksKernelAddress, this);
        mStatPropSetCf = new NativeKVStore(statPropSetCf, theStarrocksKernelAddress, this);
        mStatObjSetCf = new NativeKVStore(statObjSetCf, theStarrocksKernelAddress, this);
        mStatTxCf = new NativeKVStore(statTxCf, theStarrocksKernelAddress, this);
        mEqualityTxCf = new NativeKVStore(equalityTxCf, theStarrocksKernelAddress, this);
        mEqualityIndexCf = new NativeKVStore(equalityIndexSetCf, theStarrocksKernelAddress, this);
        mIsDatabaseValid = theIsValid;

        // Runs inside the constructor, so the print happens as soon as the builder calls build().
        if (ENABLE_TERNARY_LEVEL_STATS){
            printTernaryLevelStats(nativeAddress);
        }
    }

    /**
     * Starts the vacuuming task if none is running and optionally waits for its completion.
     */
    public Future<Void> vacuumIndexes(boolean vacuumTernary, boolean wait, Liveness live) throws ExecutionException, InterruptedException {
        // The lock covers only the check and the submit, so racing callers get the same future. A
        // finished or cancelled task is replaced, and while a task is running, the vacuumTernary
        // and live arguments of later callers are not used.
        Future<Void> runningVacuum;
        synchronized(this) {
            runningVacuum = vacuumTask;
            if(runningVacuum == null || runningVacuum.isCancelled() || runningVacuum.isDone()) {
                NativeDatabaseVacuum vacuum = new NativeDatabaseVacuum(this, vacuumTernary, live);
                runningVacuum = (vacuumTask = ForkJoinPool.commonPool().submit(vacuum));
            }
        }

        // Waiting happens outside the lock, so other callers can still obtain the running future;
        // get() rethrows a failure of the task as ExecutionException.
        if(wait) {
            runningVacuum.get();
        }
        return runningVacuum;

    }

    public NativeIndex<Quad> ternaryIndex(TernaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");
        NativeTernaryIndex aNativeTernaryIndex = ternaryIndexCache.get(sortOrder);
        if (aNativeTernaryIndex == null) {
            // The native handle is obtained before the map insert, so two threads can each build a
            // wrapper; putIfAbsent picks one winner and the other is disposed below.
            long ternIdxHandle = getTernaryIndex(nativeAddress, sortOrder.nativeOrdinal());
            aNativeTernaryIndex = new NativeTernaryIndex(sortOrder, ternIdxHandle, this);
            NativeTernaryIndex aOldNativeTernaryIndex = ternaryIndexCache.putIfAbsent(sortOrder, aNativeTernaryIndex);
            // may happen if multiple threads try to create the same index concurrently
            if (aOldNativeTernaryIndex != null) {
                // release the unused instance and use the one already in the map
                aNativeTernaryIndex.dispose();
                aNativeTernaryIndex = aOldNativeTernaryIndex;
            }
        }
        return aNativeTernaryIndex;
    }

    public NativeCountIndex<BinaryCount> binaryIndex(BinaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");
        NativeBinaryIndex nidx = binaryIndexCache.get(sortOrder);
        if(nidx == null) {
            long binIdxHandle = getBinaryIndex(nativeAddress, sortOrder.nativeOrdinal());
            nidx = new NativeBinaryIndex(binIdxHandle, sortOrder, this);
            // Same race handling as ternaryIndex: the wrapper that putIfAbsent rejects is disposed
            // and the cached one is returned.
            NativeBinaryIndex old = binaryIndexCache.putIfAbsent(sortOrder, nidx);
            if(old != null) {
                nidx.dispose();
                nidx = old;
            }
        }
        return nidx;
    }

    public NativeCountIndex<UnaryCount> unaryIndex(UnaryOrder sortOrder) {
        Preconditions.checkArgument(isValid(), "Invalid database handle");
        NativeUnaryIndex nidx = unaryIndexCache.get(sortOrder);
        if(nidx == null) {
            // Unary wrappers follow the same create, putIfAbsent and dispose-loser pattern as the
            // other orders.
            long unIdxHandle = getUnaryIndex(nativeAddress, sortOrder.nativeOrdinal());
            nidx = new NativeUnaryIndex(unIdxHandle, sortOrder, this);
            NativeUnaryIndex old = unaryIndexCache.putIfAbsent(sortOrder, nidx);
            if(old != null) {
                nidx.dispose();
                nidx = old;
            }
        }
        return nidx;
    }

    public NativeCountIndex<ContextCount> contextIndex() {
        Preconditions.checkArgument(isValid(), "Invalid database handle");
        NativeContextIndex nci = ctxRef.get();
        if(nci == null) {
            long ctxIdxHandle = getContextIndex(nativeAddress);
            nci = new NativeContextIndex(ctxIdxHandle, this);
            // A failed compareAndSet means another thread installed its index first; because
            // ctxRef is never cleared in this class, the re-read returns that winner.
            if(!ctxRef.compareAndSet(null, nci)) {
                nci.dispose();
                nci = ctxRef.get();
            }
        }
        return nci;
    }

    /**
     * Unlike contextIndex, this asks native code only for an existing context index. A handle of 0
     * means none is present, and a found index is published into ctxRef so later contextIndex
     * calls reuse it.
     */
    boolean hasContextIndex() {
        Preconditions.checkArgument(isValid(), "Invalid database handle");
        NativeContextIndex nci = ctxRef.get();
        if(nci != null) {
            return true;
        }
        long ctxIdxHandle = getContextIndexIfPresent(nativeAddress);
        if(ctxIdxHandle != 0L) {
            nci = new NativeContextIndex(ctxIdxHandle, this);
            // Losing the race still returns true, because the other thread has installed a context
            // index.
            if(!ctxRef.compareAndSet(null, nci)) {
                nci.dispose();
            }
            return true;
        }
        else {
            return false;
        }
    }

    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions, CancelCheck theCheck) {
        // Same as the full overload, with no per-quad listener.
        return newPipeline(txn, isDelete, theOptions, null, theCheck);
    }
    public NativePipelineWriter newPipeline(Txn txn, boolean isDelete, NativeWriterOptions theOptions, Consumer<Quad> theListener,
                                            CancelCheck theCheck) {
        // The transaction's begin timestamp and the native handle of the writer options go to
        // native code; the returned writer handle is wrapped together with the listener and cancel
        // check.
        final long writerHandle = openNewPipeline(nativeAddress, isDelete, txn.beginTimestamp(), theOptions.nativeAddress());
        return NativePipelineWriter.direct(writerHandle, theListener, theCheck);
    }

    public void setName(String theNewDatabaseName) {
        // The cache is updated before the native rename, so a concurrent name() can return the new
        // name before the native call has finished.
        dbName = theNewDatabaseName; // Update the cached name
        setName(nativeAddress, theNewDatabaseName);
    }

    public Path getTmpSstLocation() {
        return mTmpSstLocation;
    }

    public NativeKVStore dictionary() {
        return mDictCf;
    }

    public NativeKVStore valueTable() {
        return mValueCf;
    }

    public NativeKVStore getCharacteristicSetsStore() {
        return mStatCharSetCf;
    }

    public NativeKVStore getPropertyStatisticsStore() {
        return mStatPropSetCf;
    }

    public NativeKVStore getObjectStatisticsStore() {
        return mStatObjSetCf;
    }

    public NativeKVStore getStatTxSet() {
        return mStatTxCf;
    }

    public NativeKVStore getEqualityTxCf() {
        return mEqualityTxCf;
    }

    public NativeKVStore getEqualityIndexCf() {
        return mEqualityIndexCf;
    }

    public StatisticVacuumingManager getStatisticVacuumingManager() {
        return mStatisticVacuumingManager;
    }

    public boolean isDatabaseValid() {
        return mIsDatabaseValid;
    }

    /**
     * Double-checked locking: a null cache is re-read under the lock, and only one thread asks
     * native code for the name.
     */
    public String name() {
        String name = dbName;
        if(name == null) {
            synchronized(this) {
                name = dbName;
                if(name == null) {
                    name = dbName = databaseName(nativeAddress);
                }
            }
        }
        return name;
    }


    public Set<TernaryOrder> ternaryOrders() {
        Set<TernaryOrder> tOrders = mTernaryOrders;
        if(tOrders == null) {
            synchronized(this) {
                tOrders = mTernaryOrders;
                if(tOrders == null) {
                    // The validity precondition is checked only when loading, so a set cached
                    // earlier is still returned after the handle becomes invalid.
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    int[] nativeOrders = getStoredTernaryOrders(nativeAddress);
                    final List<TernaryOrder> orders = new ArrayList<>(nativeOrders.length);
                    for (int nOrder : nativeOrders) {
                        orders.add(TernaryOrder.forNativeOrdinal(nOrder));
                    }
                    // Each native ordinal is mapped to its enum constant, and the result is stored
                    // in the volatile field while the lock is held.
                    tOrders = (mTernaryOrders = EnumSet.copyOf(orders));
                }
            }
        }

        return tOrders;
    }

    public Set<BinaryOrder> binaryOrders() {
        Set<BinaryOrder> bOrders = mBinaryOrders;
        if(bOrders == null) {
            synchronized (this) {
                bOrders = mBinaryOrders;
                if(bOrders == null) {
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    int[] nativeOrders = getStoredBinaryOrders(nativeAddress);
                    // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so an
                    // empty native array yields EnumSet.noneOf. That empty set is not stored, so
                    // the next call queries native code again.
                    if(nativeOrders.length == 0) {
                        bOrders = EnumSet.noneOf(BinaryOrder.class);
                    }
                    else {
                        final List<BinaryOrder> orders = new ArrayList<>(nativeOrders.length);
                        for (int nOrder : nativeOrders) {
                            orders.add(BinaryOrder.forNativeOrdinal(nOrder));
                        }
                        bOrders = (mBinaryOrders = EnumSet.copyOf(orders));
                    }
                }
            }
        }
        return bOrders;
    }

    public Set<UnaryOrder> unaryOrders() {
        Set<UnaryOrder> uOrders = mUnaryOrders;
        if(uOrders == null) {
            synchronized (this) {
                uOrders = mUnaryOrders;
                if(uOrders == null) {
                    Preconditions.checkArgument(isValid(), "Invalid database handle");
                    int[] nativeOrders = getStoredUnaryOrders(nativeAddress);
                    // Same empty-array handling as binaryOrders: the empty set is returned without
                    // being cached.
                    if (nativeOrders.length == 0) {
                        uOrders = EnumSet.noneOf(UnaryOrder.class);
                    }
                    else {
                        final List<UnaryOrder> orders = new ArrayList<>(nativeOrders.length);
                        for (int nOrder : nativeOrders) {
                            orders.add(UnaryOrder.forNativeOrdinal(nOrder));
                        }
                        uOrders = (mUnaryOrders = EnumSet.copyOf(orders));
                    }
                }
            }
        }
        return uOrders;
    }

    public NativeDatabaseOptions getOptions() {
        // Wraps the native options handle returned by getOptionsInternal in a new options object
        // on each call.
        return new NativeDatabaseOptions(getOptionsInternal());
    }

    private void submitDictionaryCompaction(ListeningExecutorService theExecutorService) {
        // Submits a compaction with the full flag set to false through the process manager, so
        // awaitDictionaryVacuuming and disposeInternal can wait for it.
        mAsyncRocksDBProcessManager.submitProcess(theExecutorService, () -> compactDictionary(nativeAddress, false));
    }

    public void singleThreadedVacuumDictionary(ListeningExecutorService theExecutorService, Txn theTxn, String thePreservedDictionaryElements,
                                               NativeDictionaryListener theListener, /*out*/MutableInt theTotalRecordsCount, /*out*/MutableInt theVacuumedRecordsCount, boolean theCompact) {
        // The try-with-resources closes the vacuum before any compaction is submitted; the out
        // counters are set only if the vacuum finishes without throwing.
        try(final DictionaryVacuum aDictionaryVacuum = new DictionaryVacuum(this, theTxn.beginTimestamp(), thePreservedDictionaryElements)) {
            DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();
            aDictionaryVacuum.vacuumAllDictionary(aReport, theListener);
            theTotalRecordsCount.setValue(aReport.getTotalRecordsCount());
            theVacuumedRecordsCount.setValue(aReport.getVacuumedRecordsCount());
        }

        if (theCompact) {
            submitDictionaryCompaction(theExecutorService);
        }
    }

    public void multiThreadedVacuumDictionary(ListeningExecutorService theExecutorService, Txn theTxn, String thePreservedDictionaryElements,
                                              final NativeDictionaryListener theListener, /*out*/MutableInt theTotalRecordsCount, /*out*/MutableInt theVacuumedRecordsCount, boolean theCompact) {
        try(final DictionaryVacuum aDictionaryVacuum = new DictionaryVacuum(this, theTxn.beginTimestamp(), thePreservedDictionaryElements)) {
            // The dictionary range is split into equal chunks, one per core, and a remainder task.
            // Example: first 10, last 109, 8 cores gives size 100 and chunk 12, so chunk 7 covers
            // 94..105 and the remainder task covers 106..109.
            final long aFistDictionaryValue = aDictionaryVacuum.fistDictionaryValue();
            final long aLastDictionaryValue = aDictionaryVacuum.lastDictionaryValue();
            final long aEstimatedDictionarySize = aLastDictionaryValue - aFistDictionaryValue + 1;
            final int aNumberOfCores = Runtime.getRuntime().availableProcessors();
            // The zero guard keeps the divisions below from dividing by zero.
            final int aChunksCount = aNumberOfCores == 0 ? 1 : aNumberOfCores;

            // One extra slot is reserved for the remainder task.
            final List<Future> aFutures = new ArrayList<>(aChunksCount + 1);
            // If the range is smaller than the chunk count, the chunk size is 0 and each chunk
            // gets end = start - 1. For size 3 on 8 cores, the remainder task then vacuums the
            // whole range from first to last.
            final long aChunkSize = aEstimatedDictionarySize / aChunksCount;
            // Chunks run concurrently on the executor, so their report totals are summed
            // atomically.
            final AtomicLong aTotalRecordsCount = new AtomicLong(0);
            final AtomicLong aVacuumedRecordsCount = new AtomicLong(0);
            for(long aIndex = 0; aIndex < aChunksCount; ++aIndex) {
                final long aChunkIndex = aIndex;
                aFutures.add(theExecutorService.submit(() -> {
                    DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();
                    final long aStart = aFistDictionaryValue + (aChunkSize * aChunkIndex);
                    final long aEnd = aStart + (aChunkSize - 1);
                    aDictionaryVacuum.vacuumDictionaryChunk(aReport, theListener, aStart, aEnd);
                    aTotalRecordsCount.addAndGet(aReport.getTotalRecordsCount());
                    aVacuumedRecordsCount.addAndGet(aReport.getVacuumedRecordsCount());
                }));
            }
            // The remainder task starts right after the last equal chunk and runs up to the last
            // dictionary value, covering the values that the integer division left out.
            if (aEstimatedDictionarySize % aChunksCount > 0) {
                aFutures.add(theExecutorService.submit(() -> {
                    DictionaryVacuum.DictionaryReport aReport = new DictionaryVacuum.DictionaryReport();
                    final long aStart = aFistDictionaryValue + (aChunksCount * aChunkSize);
                    aDictionaryVacuum.vacuumDictionaryChunk(aReport, theListener, aStart, aLastDictionaryValue);
                    aTotalRecordsCount.addAndGet(aReport.getTotalRecordsCount());
                    aVacuumedRecordsCount.addAndGet(aReport.getVacuumedRecordsCount());
                }));
            }

            // wait for the completion of every tasks
            final List<Throwable> aThrowables = new ArrayList<>(aChunksCount+1);
            // Every future is awaited even after one fails, so no chunk is still running when the
            // try block closes the shared vacuum.
            for (Future<?> aFuture : aFutures) {
                try {
                    aFuture.get();
                }
                catch (Throwable e) {
                    aThrowables.add(e);
                }
            }
            // Only the first failure is rethrown, wrapped in a RuntimeException, and the out
            // counters are left unchanged.
            if (!aThrowables.isEmpty()) {
                throw new RuntimeException(aThrowables.get(0));
            }

            // MutableInt.setValue(Number) stores the intValue of the long total.
            theTotalRecordsCount.setValue(aTotalRecordsCount);
            theVacuumedRecordsCount.setValue(aVacuumedRecordsCount);
        }

        if (theCompact) {
            submitDictionaryCompaction(theExecutorService);
        }
    }

    /**
     * Fields not set keep their Java defaults (zero, false or null), and build passes them
     * unchanged to the private constructor.
     */
    public static class Builder{

        private boolean mIsValid;
        private byte mCompression;
        private long nativeAddress;
        private long rocksDbAddress;
        private long starrocksKernel;
        private Path tmpSstLocation;
        private long dictAddress;
        private long valueAddress;
        private long statCharSetCf;
        private long statPropSetCf;
        private long statObjSetCf;
        private long statTxCf;
        private long equalityTxCf;
        private long equalityIndexSetCf;

        /**
         * Asks native code directly, so nativeAddress must already be set.
         */
        public String getName() {
            return databaseName(nativeAddress);
        }

        public Builder setCompression(byte theCompression) {
            mCompression = theCompression;
            return this;
        }

        public Builder starrocksKernel(long theStarrocksKernel) {
            starrocksKernel = theStarrocksKernel;

            return this;
        }

        public Builder rocksdbAddress(long theRocksDbAddress) {
            rocksDbAddress = theRocksDbAddress;
            return this;
        }

        public Builder tmpSstLocation(Path theLocation) {
            tmpSstLocation = theLocation;
            return this;
        }

        public Builder nativeAddress(long theNativeAddress) {
            nativeAddress = theNativeAddress;
            return this;
        }

        public Builder dictionary(long theDictAddress) {
            dictAddress = theDictAddress;
            return this;
        }

        public Builder valueTable(long theValueAddress) {
            valueAddress = theValueAddress;
            return this;
        }

        public Builder setStatCharSet(long theStatCharSetCf) {
            statCharSetCf = theStatCharSetCf;
            return this;
        }

        public Builder setStatPropSet(long theStatPropSetCf) {
            statPropSetCf = theStatPropSetCf;
            return this;
        }

        public Builder setStatObjSet(long theStatObjSetCf) {
            statObjSetCf = theStatObjSetCf;
            return this;
        }

        public Builder setStatTxSet(long theStatTxSetCf) {
            statTxCf = theStatTxSetCf;
            return this;
        }

        public Builder setEqualityTx(long theEqualityTx) {
            equalityTxCf = theEqualityTx;
            return this;
        }

        public Builder setEqualityIndex(long theEqualityIndex) {
            equalityIndexSetCf = theEqualityIndex;
            return this;
        }

        public Builder setValid(boolean theValid) {
            mIsValid = theValid;
            return this;
        }

        public NativeDatabase build() {
            // The argument order must match the constructor: the kernel address first, then the
            // database address, and the eight store handles last.
            return new NativeDatabase(starrocksKernel, nativeAddress, tmpSstLocation, mCompression, mIsValid, dictAddress, valueAddress,
                    statCharSetCf, statPropSetCf, statObjSetCf, statTxCf, equalityTxCf, equalityIndexSetCf);
        }
    }

    public byte getCompression() {
        return mCompression;
    }

    public long getRocksDbAddress() {
        // Fetched from native code on every call and not cached.
        return getRocksDBHandle(nativeAddress());
    }

    long getStarrocksKernelAddress() {
        return mStarrocksKernelAddress;
    }

    public void compactAll(String options, Liveness theAlive){
        // The liveness object is wrapped as a progress listener for the native compaction.
        compactAll0(nativeAddress, options, NativeProgressListener.wrap(theAlive));
    }

    public NativeDatabaseStatistics statistics() {
        // first get the index counts
        final int tIdxCount = ternaryOrders().size();
        final int bIdxCount = binaryOrders().size();
        final int unIdxCount = unaryOrders().size();
        final boolean aHasCtx = hasContextIndex();

        // allocate a ByteBuffer to read the stats
        final int ordinalSize = 4; // size of a serialized ordinal
        // The summary layout has a fixed 1880 bytes plus 208 per index, with a 4-byte ordinal per
        // binary and unary index. Example: 3 binary, 2 unary and a context index give 1880 + 636 +
        // 424 + 208 = 3148.
        final int summarySize = 1880 + (bIdxCount * (ordinalSize + 208)) +
                (unIdxCount * (ordinalSize + 208)) +
                (aHasCtx ? 208 : 0);

        final int compactionSize = NativeDatabaseStatistics.BASE_COMPACTION_SIZE + (bIdxCount * (ordinalSize + NativeIndexStatistics.Builder.compactionNativeSize())) +
                (unIdxCount * (ordinalSize + NativeIndexStatistics.Builder.compactionNativeSize())) +
                (aHasCtx ? NativeIndexStatistics.Builder.compactionNativeSize() : 0);

        // One direct buffer, in native byte order so native code can write into it, is sized for
        // the larger of the two layouts and reused for both reads.
        int size = Math.max(summarySize, compactionSize);

        NativeDatabaseStatistics.Builder builder;
        ByteBuffer dataBuffer = ByteBuffers.allocateDirect(size, ByteOrder.nativeOrder());
        try {
            // fetch the summary data
            long serialized = getSummaryStatisticsInternal(nativeAddress, dataBuffer);
            // parse the summary data
            builder = NativeDatabaseStatistics.parseSummary(tIdxCount, bIdxCount, unIdxCount, aHasCtx, dataBuffer);
            // Checks that the parser consumed exactly the number of bytes the native call reported
            // writing.
            assert serialized == dataBuffer.position() : "Must parse all serialized bytes";

            // The position is reset so the second native write and its parse both start at byte 0.
            dataBuffer.position(0); // position back the buffer

            // fetch the compaction details
            serialized = getCompactionStatisticsInternal(nativeAddress, dataBuffer);
            // parse the compaction details
            builder.parseCompactionDetails(tIdxCount, bIdxCount, unIdxCount, aHasCtx, dataBuffer);
            assert serialized == dataBuffer.position() : "Must parse all serialized bytes";

            if (ENABLE_TERNARY_LEVEL_STATS){
                final int aTernaryLevelsBufferSize = builder.ternaryLevelsBufferSize(tIdxCount);
                if (aTernaryLevelsBufferSize > size){
                    // The old buffer is freed before the reference is replaced, so the finally
                    // block frees only the new one and each allocation is freed exactly once.
                    ByteBuffers.freeDirectByteBuffer(dataBuffer);
                    size = aTernaryLevelsBufferSize;
                    dataBuffer = ByteBuffers.allocateDirect(size, ByteOrder.nativeOrder());
                }

                dataBuffer.position(0); // position back the buffer

                // parse the ternary levels meta data
                serialized = getTernaryLevelMetaData(nativeAddress, dataBuffer);
                builder.parseTernaryLevelMetaData(dataBuffer);
                assert serialized == dataBuffer.position() : "Must parse all serialized bytes";
            }

        }
        finally {
            // Runs whether parsing succeeds or throws, so the direct buffer is always freed.
            ByteBuffers.freeDirectByteBuffer(dataBuffer);
        }

        return builder.build();
    }

    public void flush() {
        // Only index wrappers already created through the cache getters are flushed, and then each
        // store.
        ternaryIndexCache.values().forEach(NativeTernaryIndex::flush);
        binaryIndexCache.values().forEach(NativeAggregateIndex::flush);
        unaryIndexCache.values().forEach(NativeAggregateIndex::flush);
        mDictCf.flush();
        mValueCf.flush();
        mStatCharSetCf.flush();
        mStatPropSetCf.flush();
        mStatObjSetCf.flush();
        mStatTxCf.flush();
        mEqualityTxCf.flush();
        mEqualityIndexCf.flush();
    }

    @Override
    protected void disposeInternal() {
        // The wait runs with no cancel check, so a timeout here is rethrown instead of retried.
        // Pending dictionary work finishes before any handle is released.
        awaitDictionaryVacuuming(null);
        ternaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);
        binaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);
        unaryIndexCache.values().forEach(ThreadSafeNativeObject::dispose);
        NativeContextIndex nci = ctxRef.get();
        if(nci != null) {
            nci.dispose();
        }
        mDictCf.dispose();
        mValueCf.dispose();
        mStatCharSetCf.dispose();
        mStatPropSetCf.dispose();
        mStatTxCf.dispose();
        mStatObjSetCf.dispose();
        mEqualityTxCf.dispose();
        mEqualityIndexCf.dispose();
        // The native database is released after every index and store wrapper; clearing the caches
        // afterwards drops the references to the disposed wrappers.
        dispose(nativeAddress);
        ternaryIndexCache.clear();
        binaryIndexCache.clear();
        unaryIndexCache.clear();
    }

    /**
     * Waits for the pending asynchronous dictionary processes, checking for cancellation after each timeout.
     * @param theCheck the cancellation check, may be null
     */
    public void awaitDictionaryVacuuming(CancelCheck theCheck) {
        while(true){
            // Cancellation is checked before each wait round, and the method returns quietly once
            // it is cancelled.
            if(theCheck != null && theCheck.isCancelled()) {
                return;
            }
            try {
                mAsyncRocksDBProcessManager.await(AWAIT_TERMINATION_TIMEOUT);
                break;
            }
            catch (InterruptedException theE) {
                // The interrupt flag is restored before rethrowing, so callers further up still
                // see the interrupt.
                Thread.currentThread().interrupt();
                throw Utilities.rethrow(theE);
            }
            catch (ExecutionException theE) {
                // A failure caused by ColumnFamilyException ends the wait without an error; any
                // other cause is rethrown.
                if (theE.getCause() instanceof ColumnFamilyException){
                    return;
                }
                else{
                    throw Utilities.rethrow(theE);
                }
            }
            catch (TimeoutException theE) {
                // With a cancel check, a timeout only runs that check and loops to wait again;
                // without one, the timeout is rethrown.
                if(theCheck != null) {
                    // only check for cancellation and keep waiting
                    theCheck.check();
                }
                else {
                    throw Utilities.rethrow(theE);
                }
            }
        }
    }

    private native void dispose(long nativeAddress);
    private native long getRocksDBHandle(long nativeJniAddress);

    private native void compactDictionary(long theNativeDatabaseHandle, boolean theFullCompaction);
    private native void compactAll0(long theNativeDatabaseHandle, String options, NativeProgressListener progressListener);

    private native void stopCompaction0(long theNativeDatabaseHandle);

    private native long getTernaryIndex(long theNativeDatabaseHandle, int theSortOrdinal);

    private native long getBinaryIndex(long theNativeDatabaseHandle, int theSortOrdinal);

    private native long getUnaryIndex(long theNativeDatabaseHandle, int theSortOrdinal);

    private native long getContextIndex(long theNativeDatabaseHandle);

    /**
     * Returns 0 when no context index exists, which hasContextIndex relies on.
     */
    private native long getContextIndexIfPresent(long theNativeDatabaseHandle);

    private native int[] getStoredTernaryOrders(long theNativeDatabaseHandle);

    private native int[] getStoredBinaryOrders(long theNativeDatabaseHandle);

    private native int[] getStoredUnaryOrders(long theNativeDatabaseHandle);

    /**
     * Static so that Builder.getName can call it before any database instance exists.
     */
    private static native String databaseName(long theNativeDatabaseHandle);

    static native boolean isDatabaseValid(long theAddress);

    private native long openNewPipeline(long theNativeDatabaseHandle, boolean theIsDelete, long theBeginTimestamp, long theWriterOptionsHandle);

    private native long getOptionsInternal();

    /**
     * Returns the number of bytes written, which statistics() compares with the buffer position
     * after parsing.
     */
    private native long getSummaryStatisticsInternal(long nativeAddress, ByteBuffer buffer);

    private native long getCompactionStatisticsInternal(long nativeAddress, ByteBuffer buffer);

    private native long getTernaryLevelMetaData(long nativeAddress, ByteBuffer buffer);

    private native void printTernaryLevelStats(long nativeAddress);

    private native void setName(long theNativeDatabaseHandle, String theNewDatabaseName);

}
