/*
 * Maps RDF values to long IDs and back, using a disk hash table keyed by a hash of each value's
 * encoded bytes, with the bytes themselves stored in a value file. A positive number in a hash
 * entry is the ID of the only value with that hash, and a number of zero or below is minus the
 * position of a bucket in the collision map that lists every ID sharing the hash. Lookups check
 * the index cache in getOrAddID before the hash path in getOrAddUncached, and -3L means "not
 * found" or "not added". Each value write marks the dictionary dirty, and persist saves the value
 * file, the collision map and the index, in that order.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.cache.CacheKey;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Dictionary backed by a hash based on a {@link DiskHashTable}.
 */
public abstract class BaseHashDictionary extends CachingHashDictionary {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHashDictionary.class);

    /**
     * Guards adding buckets to the collision map and scanning or growing them; the hash entry
     * locks do not cover this, because buckets for different hashes share one map.
     */
    private final Object mLock = new Object();

    protected DiskHashTable mIndexMap;
    protected ValueFile mValueFile;
    protected CollisionMap mCollisionMap;

    private volatile boolean isClosed = false;

    protected volatile boolean isRepaired = false;

    /**
     * Set by every value write and cleared by persist, so persist can return at once when nothing
     * has changed.
     */
    private volatile boolean isDirty = false;

    /**
     * Lets only one persist run at a time; the dirty check before it runs without the lock.
     */
    private final Lock mPersistLock = new ReentrantLock();

    public BaseHashDictionary(Metadata theOptions) {
        super(theOptions);

        if (LOGGER.isDebugEnabled()) {
            DictionaryCaches caches = theOptions.get(DICT_CACHES);
            LOGGER.debug("HASH {}", mHasher);
            LOGGER.debug("COMPRESS - URI: {} Literal: {}", theOptions.get(DiskOptions.DICT_COMPRESS_NAMESPACE), theOptions.get(DiskOptions.DICT_COMPRESS_LITERAL));
            LOGGER.debug("VALUE_FILE {}", (mValueFile));
            LOGGER.debug("MAX_MEMORY {}", Memory.readable(Memory.max()));
            LOGGER.debug("MAX_INDEX_CACHE_MEM {} ({} entries) Max Length: {}", Memory.readable(caches.getIndexCacheMemLimit()), Numbers.readable(caches.getIndexCacheSizeLimit()), 32);
            LOGGER.debug("MAX_VALUE_CACHE_SIZE {}", Memory.readable(caches.getValueCacheMemLimit()));
        }
    }

    @Override
    public long add(final Value theValue) {
        return getOrAddID(theValue, true);
    }

    /**
     * Skips the index cache and passes the caller's ID to the value file write; if the value is
     * already stored, its existing ID is returned.
     */
    public long add(final Value theValue, final long theID) {
        return getOrAddUncached(theValue, true, theID);
    }

    @Override
    public long getID(final Value theValue) {
        return getOrAddID(theValue, false);
    }

    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) {
        checkClosed();

        final LongCacheKey key = mValueCache.key(theIndex);
        Value cachedValue = mValueCache.get(key);

        // A cache hit is returned even when theUseCache is false; the flag only controls whether a
        // value read from the file is added to the cache.
        if (cachedValue != null) {
            valueCacheHits++;
            return cachedValue;
        }

        Value val = null;

        try {
            val = mValueFile.read(theIndex);

            // only cache values whose lexical form is short
            if (theUseCache && Value.lexLength(val) < 4096) {
                valueCacheMisses++;
                mValueCache.put(key, val);
            }
        }
        catch (Exception e) {
            // A read failure is logged at debug level only, and the method returns null instead of
            // throwing.
            LOGGER.debug("Error reading index " + theIndex, e);
        }

        return val;
    }

    @Override
    public long size() {
        return mIndexMap.size();
    }

    public boolean isRepaired() {
        return isRepaired;
    }

    public boolean isClosed() {
        return isClosed;
    }

    @Override
    public synchronized void close() throws IOException {
        if (isClosed()) {
            return;
        }

        try {
            // Persists first, so pending writes are saved before the index map and value file are
            // closed; the finally block marks the dictionary closed even if closing fails.
            AutoCloser.close(BaseHashDictionary.this::persist,
                    mIndexMap,
                    mValueFile,
                    () -> super.close());
        }
        finally {
            isClosed = true;
            mIndexMap = null;
        }
    }

    @Override
    public void dispose() {
        if (isClosed()) {
            return;
        }
        isClosed = true;

        // Unlike close, this does not persist, so writes made since the last persist are not saved
        // by this call.
        AutoCloser.close(mIndexMap,
                mValueFile,
                () -> super.close());

        mIndexMap = null;
    }

    @Override
    public ValueIO getValueIO() {
        return mValueFile.io();
    }

    @Override
    public void persist() throws IOException {
        checkClosed();

        if (!isDirty) {
            return;
        }

        mPersistLock.lock();
        try {
            // Cleared before the files are persisted, so a write made meanwhile marks the
            // dictionary dirty again for the next persist.
            isDirty = false;
            LOGGER.debug("Persisting the dictionary " + mIndexMap);

            // The value file and the collision map are saved before the index, so every ID and
            // bucket that the saved index refers to is saved before it.
            mValueFile.persist();
            LOGGER.debug("Persisted value file");

            if (mCollisionMap != null) {
                mCollisionMap.persist(mHasher.id());
                LOGGER.debug("Persisted {}", mCollisionMap);
            }

            mIndexMap.persist();
            LOGGER.debug("Persisted index file");

            LOGGER.debug("Persisting the dictionary completed");
        }
        catch (Throwable e) {
            // The writes are not known to be saved, so the next persist tries again.
            isDirty = true;
            throw e;
        }
        finally {
            mPersistLock.unlock();
        }
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> entries() {
        return mValueFile.iterator();
    }


    protected void checkClosed() {
        if (isClosed()) {
            throw new IllegalStateException("Dictionary already closed");
        }
    }

    /**
     * Marks the dictionary dirty before the write and counts the value under the type tag in its
     * first byte; returns the ID from the value file, where theIndex is the requested ID or -3L.
     */
    protected long writeBytes(ByteOutput theBytes, long theIndex) throws IOException {
        isDirty = true;
        valueLengthStats.addValue(theBytes.length);
        valueTypeCounts[theBytes.data[0]]++;
        if (mReportInterval.increment()) {
            logStats();
        }
        return mValueFile.write(theBytes, theIndex);
    }

    /**
     * The new bucket goes at position size(), which is returned to the caller and stored negated
     * in the hash entry; for example, the first collision gets bucket 0 and the entry stores 0.
     */
    private int createCollisionEntry(long thePreviousID, long theCurrentID) {
        assert mCollisionMap != null;
        int index;
        synchronized (mLock) {
            index = mCollisionMap.size();
            final LongArrayList bucket = new LongArrayList();
            bucket.add(thePreviousID);
            bucket.add(theCurrentID);

            mCollisionMap.add(bucket);
        }

        return index;
    }

    // multiple collisions -- use the map
    private long getOrAddCollisionEntry(EntryUpdater theUpdater, int index, ByteOutput theBytes, boolean theShouldAdd, long theID) throws IOException {
        // Holds mLock for the whole check-then-add, so two threads cannot both add the same value
        // to one bucket.
        synchronized (mLock) {
            LongArrayList collides = mCollisionMap.get(index);

            if (collides == null) {
                return -3L;
            }

            // Compares the stored bytes of each ID in the bucket, so the value is matched by its
            // encoding and not by its hash.
            for (LongCursor cursor : collides) {
                if (mValueFile.contains(cursor.value, theBytes)) {
                    indexCacheMisses++;
                    return cursor.value;
                }
            }

            if (!theShouldAdd) {
                return -3L;
            }

            // update the mapping from hash to index
            theUpdater.put(VAL_SERIALIZER.serialize(-index));

            // The new ID is appended only after the bytes are written, so a failed write leaves
            // the bucket unchanged.
            long nextId = writeBytes(theBytes, theID);

            // update the bucket
            collides.add(nextId);

            return nextId;
        }
    }

    protected final long getOrAddUncached(Value theValue, boolean theShouldAdd, long theID) {
        EntryUpdater updater = null;
        try {
            ByteOutput bytes = mValueFile.io().write(theValue, this, theShouldAdd);

            if (bytes == null) {
                return -3L;
            }

            byte[] hash = mHasher.hash(bytes.data, bytes.length);
            final String debug = LOGGER.isDebugEnabled() ? HashUtil.toHexString(bytes.data, 0, bytes.length) : null;
            long nextId = -3L;

            byte[] indexBuffer;
            // when adding, the hash entry stays locked until the lookup and the update are done
            if (theShouldAdd) {
                // When adding, the hash entry stays locked until the finally block, so two threads
                // adding the same value cannot both find the entry empty and write the value
                // twice.
                updater = mIndexMap.lockForUpdate(hash);
                indexBuffer = updater.get();
            }
            else {
                indexBuffer = mIndexMap.get(hash);
            }

            if (indexBuffer == null) {

                if (!theShouldAdd) {
                    return -3L;
                }

                nextId = writeBytes(bytes, theID);

                updater.put(VAL_SERIALIZER.serialize(nextId));

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Index: %d Value: %s Bytes (%d): %s", nextId, theValue, bytes.length, debug));
                }
            }
            else {

                long index = VAL_SERIALIZER.deserialize(indexBuffer);

                // With a collision-free hasher, a hash match is enough; otherwise the stored bytes
                // for the ID are compared with this value's bytes.
                if (index > 0) {  // the common case of one entry per hash keep it positive

                    if (mHasher.isCollisionFree() || mValueFile.contains(index, bytes)) {
                        indexCacheMisses++;
                        return index;
                    }

                    if (!theShouldAdd) {
                        return -3L;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("First Hash collison - Index: %d Hash: %s Value: %s Prev: %d", nextId, debug, theValue, index));
                    }
                    // A different value already holds this hash. For example, if the entry held ID
                    // 17 and the new value is written as ID 42, bucket [17, 42] is created at
                    // position 5 and the entry becomes -5.
                    nextId = writeBytes(bytes, theID);

                    index = createCollisionEntry(index, nextId);

                    // update the mapping from hash to index
                    updater.put(VAL_SERIALIZER.serialize(-index));
                }
                else {
                    // A stored 0 or negative number n names bucket -n; for example, -5 selects
                    // bucket 5, and 0 selects bucket 0.
                    nextId = getOrAddCollisionEntry(updater, (int) -index, bytes, theShouldAdd, theID);

                    if (nextId != -3L && LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Multiple Hash collison - Index: %d Hash: %s Value: %s Prev: %s", nextId, debug, theValue, mCollisionMap.get((int) -index)));
                    }
                }
            }

            return nextId;
        }
        catch (Throwable theE) {
            LOGGER.error("Error adding value to dht dictionary.", theE);
            // Every failure is logged and rethrown, and the finally block still releases the hash
            // entry lock.
            throw Utilities.rethrow(theE);
        }
        finally {
            // make sure the lock is always released if gotten
            if (updater != null) {
                try {
                    updater.release();
                }
                catch (Exception theE) {
                    LOGGER.warn("Error releasing locked page", theE);
                }
            }
        }
    }

    long getOrAddID(Value theValue, boolean theShouldAdd) {
        checkClosed();
        Preconditions.checkNotNull(theValue);
        boolean isLiteral = theValue instanceof Literal;
        CacheKey<Value> key = null;

        // Only non-literals and literals with labels shorter than 32 characters use the index
        // cache; for longer literals key stays null, so their IDs are never cached.
        if (!isLiteral || ((Literal) theValue).label().length() < 32) {
            key = mIndexCache.key(theValue);

            final Number cachedIndex = mIndexCache.get(key);

            if (cachedIndex != null) {
                indexCacheHits++;

                return cachedIndex.longValue();
            }
        }

        // -3L is passed as the ID, the same value this class returns for "no ID".
        long nextId = getOrAddUncached(theValue, theShouldAdd, -3L);

        // only put valid ID into the cache the value is fixed length or less than the max length
        if (nextId != -3L && key != null) {

            mIndexCache.put(key, number(nextId));
        }

        return nextId;
    }

    @Override
    protected void logStats() {
        // Returns before super.logStats when debug logging is off, so the superclass stats are
        // skipped as well.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        super.logStats();
        // For example, a 1000-byte value file with 750 bytes used logs 250 bytes unused and a fill
        // ratio of 0.75.
        LOGGER.debug(String.format("Value File Size: %s Unused: %s Fill ratio: %.2f", Memory.readable(mValueFile.length()), Memory.readable(mValueFile.length() - mValueFile.usedLength()), (1.0f * mValueFile.usedLength()) / mValueFile.length()));
        LOGGER.debug(mValueFile.toString());
    }

    /**
     * Exposes the file size of the value file.
     *
     * @return value file size used for disk testing and benchmark measurements
     */
    @VisibleForTesting
    public long getValueFileSize() {
        return mValueFile.length();
    }
}
