package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.LongObjectScatterMap;
import com.carrotsearch.hppc.cursors.LongObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.cache.CacheKey;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.oracle.TimestampGenerator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.dht.dictionary.AbstractValueFile;
import com.selrobex.drasator.dht.dictionary.BaseRocksValueFile;
import com.selrobex.drasator.dht.dictionary.CachingHashDictionary;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.rocks.BytesUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.impl.ConcurrentRocksBatch;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.util.concurrent.Striped;

/**
 * <p>
 * A minimal hashed dictionary implementation for write-optimized on disk indices, using RocksDB key/value store
 * based on LSM tree.
 * </p>
 * <p>
 * Every distinct value in the database is placed into a dictionary where it's mapped to another key and only the
 * new key is used within quads. For example, instead of storing "John" everywhere in an index, each "John" string
 * is replaced with a key like <code>05</code> and the mapping is only persisted in the dictionary. When a superconnector
 * value appears in many statements, all of these storage space savings can be realized. The only down-side is the
 * need to lookup values into the dictionary when they're read from/written to the persistence layer and the space
 * occupied by the dictionary itself.
 * </p>
 *
 */
public final class RocksHashDictionaryNew extends CachingHashDictionary {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RocksHashDictionaryNew.class);

    /**
     * Serializes and deserializes Values.
     */
    private final ValueIO mValueIO;

    /**
     * Generates the IDs of new values
     */
    private final TimestampGenerator mTimestampGenerator;
    
    /**
     * Flag signalling that there are no inserts since last flush.
     */
    private volatile boolean mIsFlushed = true;

    /**
     * Flag signalling that the dictionary is closed.
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);

    /**
     * Batch used for concurrent appends of new values.
     */
    private final ConcurrentRocksBatch mConcurrentBatch;

    /**
     * A semaphore for synchronizing/blocking operations until write buffer is flushed to disk.
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);

    /**
     * RocksDB dictionary for hash -> index mapping
     */
    private final NativeKVStore mDictStore;

    /**
     * RocksDB Long-Array value store for index -> value mapping
     */
    private final NativeKVStore mValueStore;

    /**
     * Hash-based locks for concurrent processing of values.
     */
    private final Striped<Lock> mKeyLockStriper;

    /**
     * Hash function for bloom filter
     */
    private final HashFunction mBloomHashFunc = HashFunctions.SDBM;

    /**
     * Chunks in bloom filter dictionary
     */
    private static final int M_CHUNK_COUNT = 1 << 20;

    /**
     * Local bloom filter dictionary meant to mitigate the frequency of flush to disk
     */
    private final byte[] mBloomFilter;

    /**
     * Constructs the dictionary.
     */
    public RocksHashDictionaryNew(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
        super(options);
        // A disk directory is required because its root directory holds the ID sequence file.
        Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);
        Preconditions.checkArgument(theDb != null, "No Database present when attempting to initialize the dictionary");

        Path aRootDir = ((DiskDirectory) theDirectory).getRootDir();
        mHasher = Hasher.SHA1;
        // The hash alone stands in for the value in the dictionary store, so distinct values must
        // not share a hash.
        assert mHasher.isCollisionFree();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("HASH {}", mHasher);
            LOGGER.debug("COMPRESS - URI: {} Literal: {}", options.get(DiskOptions.DICT_COMPRESS_NAMESPACE), options.get(DiskOptions.DICT_COMPRESS_LITERAL));
            LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
        }

        boolean aCompressURIs = options.get(DiskOptions.DICT_COMPRESS_NAMESPACE);
        int aCompressLiteralThreshold = options.get(DiskOptions.DICT_COMPRESS_LITERAL);

        mValueIO = new ValueIO(aCompressURIs,
                AbstractValueFile.COMPRESS_LITERAL_TYPES,
                aCompressLiteralThreshold,
                options.get(DatabaseOptions.LANGUAGE_NORMALIZATION).handler(),
                options.is(DatabaseOptions.EDGE_PROPERTIES));

        Path aSequenceFile = aRootDir.resolve("dictionary_sequence");
        mTimestampGenerator = BaseRocksValueFile.createTimestampGenerator(false, aSequenceFile, 256L);

        mDictStore = theDb.dictionary();
        mValueStore = theDb.valueTable();

        Integer parallelism = options.get(DiskOptions.DICTIONARY_PARALLELISM);

        // The lock stripe count comes from DICTIONARY_PARALLELISM, or 64 when that option is
        // unset.
        mKeyLockStriper = Striped.lock(parallelism == null ? 64 : parallelism);
        mBloomFilter = new byte[M_CHUNK_COUNT];
        Arrays.fill(mBloomFilter, (byte) 0);
        // The batch size scales with the processor count, for example 8 processors give 8 * 2 * 8
        // * 1024 = 131072.
        int sizeMB = Runtime.getRuntime().availableProcessors() * 2 * 8 * 1024;
        mConcurrentBatch = new ConcurrentRocksBatch(sizeMB, mDictStore.dbAddress(), false);
    }

    @Override
    public long add(Value value) {
        return getOrAddID(value, true);
    }

    @Override
    public long getID(Value value) {
        return getOrAddID(value, false);
    }

    /**
     * Read Value from the buffer and cache it when a cache key is given.
     *
     * @param theBuffer  the input buffer
     * @param index      the value's index ID
     * @param key        the cache key
     * @return Value
     */
    private Value readValue(ByteBuffer theBuffer, long index, LongCacheKey key) {
        try {
            final Value value = mValueIO.read(theBuffer, this);
            if (key != null) {
                // cache unserialized value
                valueCacheMisses += 1L;
                mValueCache.put(key, value);
            }
            return value;
        }
        catch (IOException e) {
            LOGGER.debug("Error while parsing Value from index '{}'", index, e);
            throw new DrasatorException("Error while parsing Value from index " + index, e);
        }
    }

    @Override
    public Value getValue(long index, boolean theUseCache) {
        checkClosed();

        // ID 0 never maps to a value.
        if (index == 0) {
            return null;
        }
        final LongCacheKey key = mValueCache.key(index);
        Value value = mValueCache.get(key);
        if (value != null) {
            // value in cache
            valueCacheHits += 1L;
            return value;
        }
        // get the bytes from the database
        byte[] result = mValueStore.getBELong(index);
        // A missing ID may belong to a value still pending in the batch, so the batch is written
        // and the store read once more before giving up.
        if (result == null) {
            flushToDisk();
            result = mValueStore.getBELong(index);
            if (result == null) {
                LOGGER.debug("Unable to find index ID '{}'", index);
                return null;
            }
        }
        // caching big clobs is not a good idea
        theUseCache = theUseCache && result.length < 4 * 1024;
        return readValue(ByteBuffers.wrap(result, ByteOrder.BIG_ENDIAN), index, theUseCache ? key : null);
    }

    @Override
    public void getValues(long[] theIndices, Value[] theValues) {
        checkClosed();

        // verify cache for values
        int numCacheHits = 0;
        int numKeysToLookup = 0;
        for (int i = 0; i < theIndices.length; i++) {
            long index = theIndices[i];
            // Entries already filled by the caller and ID 0 are left untouched.
            if (theValues[i] == null && index != 0) {
                numKeysToLookup++;
                final Value value = mValueCache.get(mValueCache.key(index));
                if (value != null) {
                    numCacheHits++;
                    theValues[i] = value;
                }
            }
        }
        this.valueCacheHits += numCacheHits;
        // set when some values were not found in the store before a flush
        boolean needFlush = false;

        if (numCacheHits < numKeysToLookup) {
            // collect the distinct IDs to look up
            LongObjectScatterMap<Value> deduplicate = new LongObjectScatterMap<>();
            for (int i = 0; i < theIndices.length; i++) {
                if (theValues[i] == null && theIndices[i] != 0) {
                    deduplicate.put(theIndices[i], null);
                }
            }
            // the store requires ordered IDs
            long[] keysToLookup = new long[deduplicate.size()];
            int j = 0;
            for (LongObjectCursor<Value> cursor : deduplicate) {
                keysToLookup[j++] = cursor.key;
            }
            Arrays.sort(keysToLookup);

            // lookup the values in the database
            ByteBuffer bytes = mValueStore.getBELong(keysToLookup);
            if (bytes == null || bytes.limit() == 0) {
                throw new IllegalStateException("Invalid returned bytes from ValueStore");
            }

            // iterate over the returned bytes, a slice is a buffer that has at the start 4byte int that
            // represents the length of the buffer (can be zero if not found)
            int pos = 0;
            int length = bytes.limit();
            for (j = 0; j < keysToLookup.length; j++) {
                // getInt reads from the buffer's own position, so each readValue must end exactly
                // at the end of its slice for the next length to line up.
                int valueLen = bytes.getInt();
                pos += 4;
                if (valueLen > 0) {
                    // if the length is not zero, then we can read the value
                    bytes.limit(pos + valueLen); // temporarily put the limit at the end of the current slice
                    long index = keysToLookup[j];
                    final LongCacheKey key = valueLen < 4 * 1024 ? mValueCache.key(index) : null;
                    deduplicate.put(index, readValue(bytes, index, key));
                } else {
                    needFlush = true;
                }
                pos += valueLen;
                bytes.limit(length);
            }
            // set the values from our deduplicated map to the output array
            for (int i = 0; i < theIndices.length; i++) {
                if (theValues[i] == null && theIndices[i] != 0) {
                    theValues[i] = deduplicate.get(theIndices[i]);
                }
            }
        }

        // if we needed flush we have to repeat the slow, value-by-value lookup
        if (needFlush) {
            flushToDisk();
            for (int i = 0; i < theIndices.length; i++) {
                long index = theIndices[i];
                if (theValues[i] == null && index != 0) {
                    final byte[] bytes = mValueStore.getBELong(index);
                    if (bytes == null) {
                        LOGGER.debug("Unable to find index ID '{}'", index);
                    }
                    else {
                        final LongCacheKey key = bytes.length < 4 * 1024 ? mValueCache.key(index) : null;
                        theValues[i] = readValue(ByteBuffers.wrap(bytes, ByteOrder.BIG_ENDIAN), index, key);
                    }
                }
            }
        }
    }

    @Override
    public long size() {
        // Pending appends are written first so they are counted.
        flushToDisk();
        return mDictStore.size();
    }

    public boolean isClosed() {
        return mClosed.get();
    }

    @Override
    public synchronized void close() throws IOException {
        // Only the first close or dispose does anything; later calls return at once.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        // The flush runs before the batch write and the parent close, so pending values reach the
        // store before the caches are closed.
        AutoCloser.close(new AutoCloseable[]{this::flushToDisk, mConcurrentBatch::write, super::close});
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        // Pending appends are written first so they are listed.
        flushToDisk();
        return new RocksValueIterator(mValueStore.getLongIterator(), mValueIO, this);
    }

    @Override
    public void dispose() {
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }
        // Unlike close, this path does not flush pending values to the store first.
        AutoCloser.close(new AutoCloseable[]{mConcurrentBatch::dispose});
    }

    @Override
    public ValueIO getValueIO() {
        return mValueIO;
    }

    @Override
    public void persist() throws IOException {
        checkClosed();
        flushToDisk();
    }

    private void checkClosed() {
        if (isClosed()) {
            throw new IllegalStateException("Dictionary already closed");
        }
    }

    /**
     * Flush to disk
     */
    private void flushToDisk() {
        if (mIsFlushed) {
            return;
        }
        // Taking every permit waits for all in-flight appends and bloom checks, each holding one
        // permit, to finish and blocks new ones, so the batch write and the filter reset see a
        // settled state.
        acquire(Integer.MAX_VALUE);
        try {
            // Checked again under the barrier because another thread may have flushed while this
            // one waited; the first check only spares the barrier when nothing is pending.
            if (!mIsFlushed) {
                mConcurrentBatch.write();
                // The filter tracks only values still pending in the batch, so once they are
                // written every slot goes back to zero.
                Arrays.fill(mBloomFilter, (byte) 0);
                mIsFlushed = true;
            }
        }
        finally {
            release(Integer.MAX_VALUE);
        }
    }

    /**
     * Acquire lock for serial barrier operations such as flush/write
     * @param thePermits the number of permits to acquire
     */
    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        }
        catch (InterruptedException theE) {
            // The interrupt flag is set again before rethrowing so callers up the stack still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Release lock for serial barrier operations such as flush/write
     * @param thePermits the number of permits to release
     */
    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }

    /**
     * Get the lock for associated key
     * @param theKey the key
     * @return The associated lock.
     */
    private Lock getKeyLock(final byte[] theKey) {
        return mKeyLockStriper.get(BytesUtils.mapKey(theKey));
    }

    /**
     * <p>Verify in the dictionary if a key already exists.</p>
     * <p>If bloom filter indicates there may be a hit, flush pending writes to disk before reading.</p>
     *
     * @param dictKey key to search
     * @return the serialized index if key found, <code>null</code> otherwise
     */
    private byte[] getDictionaryValue(byte[] dictKey) {
        if (mIsFlushed) {
            return mDictStore.get(dictKey);
        }
        // One byte per slot, indexed by the key's hash modulo 1 << 20 (1048576 slots); a zero slot
        // means no pending append has this slot, so the store alone holds the answer.
        int aHashCode = Math.abs(mBloomHashFunc.hash(dictKey, 0, dictKey.length));
        int aBloomIndex = aHashCode % M_CHUNK_COUNT;
        // check if even need to open flush
        acquire(1);
        try {
            if (mBloomFilter[aBloomIndex] == 0) {
                // bloom filter says not found. no flush required, fast exit
                // note that on concurrent inserts, the value may be added before flush happens
                // which is perfectly fine, this is why we can skip aquiring the key-lock
                return mDictStore.get(dictKey);
            }
        }
        finally {
            release(1);
        }

        // A filter hit may be a false positive, but the pending batch is still written before
        // reading so a value appended and not yet flushed is never reported missing.
        acquire(Integer.MAX_VALUE);
        try {
            // bloom filter hit: write pending values before reading
            mConcurrentBatch.write();
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            return mDictStore.get(dictKey);
        }
        finally {
            release(Integer.MAX_VALUE);
        }
    }

    /**
     * Add a new value to the database using the value store
     * @param dictKey serialized hash key
     * @param valueBytes the value's raw bytes
     * @return the new index ID
     * @throws IOException when writing fails
     */
    private long addNewValue(byte[] dictKey, ByteOutput valueBytes) throws IOException {
        // it's safe to ignore collisions (very low odds), just save the value
        valueLengthStats.addValue(valueBytes.length);
        // The first serialized byte is used as the index into valueTypeCounts.
        valueTypeCounts[valueBytes.data[0]] += 1L;
        if (mReportInterval.increment()) {
            logStats();
        }
        int aHashCode = Math.abs(mBloomHashFunc.hash(dictKey, 0, dictKey.length));

        long aNextId = mTimestampGenerator.nextTimestamp();
        byte[] dictValue = VAL_SERIALIZER.serialize(aNextId);
        // The flag, the filter bit and the append happen under one permit, so a flush sees all
        // three together or none of them.
        acquire(1);
        try {
            // Cleared before the append so flushToDisk and getDictionaryValue stop taking their
            // fast paths as soon as a value may be pending.
            mIsFlushed = false;
            mBloomFilter[aHashCode % M_CHUNK_COUNT] = (byte) 1;
            mConcurrentBatch.append(mDictStore, dictKey, dictKey.length, dictValue, dictValue.length,
                    mValueStore, aNextId, valueBytes.data, valueBytes.length);
            return aNextId;
        }
        finally {
            release(1);
        }
    }

    /**
     * Get the index for a value from the database.
     *  @param value              The value of interest.
     * @param add Whether the value should be added.
     */
    private long getOrAddValueNoCache(Value value, boolean add) {
        Lock valueKeyLock = null;
        try {
            //Serialize value in memory
            final ByteOutput bytes = mValueIO.write(value, this, add);
            if (bytes == null) {
                // -3 marks "no ID"; getOrAddID never caches it.
                return -3L;
            }
            final byte[] dictKey = mHasher.hash(bytes.data, bytes.length);
            // Two adders of the same value take the same stripe, so the second one runs after the
            // first's append, finds its filter bit set, flushes and reads the existing ID instead
            // of making a second one.
            if (add) {
                // acquire lock only if this call may insert in database
                valueKeyLock = getKeyLock(dictKey);
                valueKeyLock.lock();
            }
            // try to read from database
            byte[] existingIndexBytes = getDictionaryValue(dictKey);
            if (existingIndexBytes == null) {
                if (!add) {
                    return -3L;
                }
                long id = addNewValue(dictKey, bytes);
                String hashDebugStr = null;
                if (LOGGER.isTraceEnabled()) {
                    hashDebugStr = HashUtil.toHexString(bytes.data, 0, bytes.length);
                    LOGGER.trace(String.format("Index: %d Value: %s Bytes (%d): %s", id, value, bytes.length, hashDebugStr));
                }
                return id;
            }
            indexCacheMisses += 1L;
            return VAL_SERIALIZER.deserialize(existingIndexBytes);
        }
        catch (UTFDataFormatException e) {
            // A value whose serialized text is too long fails here; the message names its kind,
            // with "Statement" for anything that is not an IRI, BNode or Literal.
            String type = value instanceof IRI ? "IRI" : (value instanceof BNode ?
                    "BNode" : (value instanceof Literal ? "Literal" : "Statement"));
            throw new DrasatorException(type + " too long. " + e.getMessage());
        }
        catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            throw Utilities.rethrow(e);
        }
        finally {
            if (valueKeyLock != null) {
                try {
                    valueKeyLock.unlock();
                }
                catch (Exception e) {
                    LOGGER.warn("Error releasing locked page", e);
                }
            }
        }
    }

    /**
     * Get the index for a value from the dictionary.
     * @param value The value.
     */
    private long getOrAddID(Value value, boolean add) {
        checkClosed();
        Preconditions.checkNotNull(value, "Value parameter cannot be null in getOrAddID");

        boolean isLiteral = value instanceof Literal;
        // NOTE: caching is especially useful when inserting triples and avoids additional (write)
        // locks from being aquired
        // NOTE: literals with labels of 32 characters or more are not cached
        CacheKey<Value> key = null;
        // Literals whose label has 32 or more characters are neither looked up in nor put into the
        // index cache, since key stays null.
        if (!isLiteral || (((Literal) value).label().length() < 32)) {
            key = mIndexCache.key(value);
            Number cachedIndex = mIndexCache.get(key);
            if (cachedIndex != null) {
                // index in cache
                indexCacheHits += 1L;
                return cachedIndex.longValue();
            }
        }

        long result = getOrAddValueNoCache(value, add);
        // Only real IDs are cached, so a later add of a value missing on a getID call is not
        // answered with -3.
        if (result != -3L && key != null) {
            mIndexCache.put(key, number(result));
        }

        return result;
    }


    @Override
    protected void logStats() {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        super.logStats();

        LOGGER.debug(String.format("Value File Size: %s", Memory.readable(mValueStore.size())));
    }

}
