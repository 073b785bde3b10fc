/*
 * Implements a disk hash table over a NativeKVStore in which put only queues entries into one of
 * several RocksBatchManager batches, and the other operations write those batches to the store
 * first. A byte array of per-chunk flags (mBloomFilter) records which key hashes have queued
 * writes, so get can read the store directly when the key's chunk has no pending entry. Puts and
 * gets each take one semaphore permit, while flushing takes all Integer.MAX_VALUE permits;
 * flushing therefore waits for in-flight puts and then runs alone. Striped per-key locks serialise
 * putIfAbsent and the Updater handed out by lockForUpdate.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.DiskHashTable;
import com.selrobex.drasator.dht.EntryCursor;
import com.selrobex.drasator.dht.EntryUpdater;
import com.selrobex.drasator.dht.HashFunction;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.index.disk.rocks.BytesUtils;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.iterator.DefaultIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import shadow.com.google.common.google.common.util.concurrent.Striped;

/**
 * Concurrent Disk based hash table (RocksDB backed)
 */
public class RocksHashTable implements DiskHashTable {
    /**
     * Chunk count in bloom filter
     */
    private static final int M_CHUNK_COUNT = 1 << 20;
    /**
     * Chunk count in bloom filter for bulk mode
     */
    private static final int M_BULK_CHUNK_COUNT = 1 << 23;
    /**
     * Number of flag chunks, 2^20 normally or 2^23 in bulk mode; a key's flag sits at its
     * non-negative hash modulo this count.
     */
    private final int mChunksCount;
    /**
     * Bloom filter marking keys with pending batch writes
     */
    private final byte[] mBloomFilter;
    /**
     * The hashing strategy
     */
    private final HashFunction mHashFunction;
    /**
     * The lock to prevent concurrent modifications of the same key.
     */
    private final Striped<Lock> mKeyLockStripper;
    /**
     * The current backing store
     */
    private final NativeKVStore mBackingStore;
    /**
     * True when no batch holds unwritten entries, so get and flush can skip the semaphore;
     * volatile so a put on one thread is seen by readers on others.
     */
    private volatile boolean mIsFlushed = true;
    /**
     * Flag indicating if the table is closed
     */
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    /**
     * Semaphore handling thread safe changes to the bloom filter and batches
     */
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);
    /**
     * One batch per available processor unless a list is passed in; a key always maps to the same
     * batch because put picks it by hash modulo the list size.
     */
    private final List<RocksBatchManager> mBatchesList;

    public RocksHashTable(final NativeKVStore theBackingStore, int theConcurrencyLevel) {
        this(theBackingStore, theConcurrencyLevel, false);
    }

    /**
     * Sizes the batch list from Runtime.availableProcessors, so with 8 processors eight batches
     * are created, each in the requested bulk mode.
     */
    private static List<RocksBatchManager> createBatches(final NativeKVStore theStore, boolean theBulkMode) {
        List<RocksBatchManager> aBatchesList = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            aBatchesList.add(theStore.newDefaultBatch(theBulkMode));
        }
        return aBatchesList;
    }

    RocksHashTable(final NativeKVStore theBackingStore, int theConcurrencyLevel, boolean theBulkMode) {
        this(theBackingStore, theConcurrencyLevel, theBulkMode, createBatches(theBackingStore, theBulkMode));
    }

    RocksHashTable(final NativeKVStore theBackingStore, int theConcurrencyLevel, boolean theBulkMode, final List<RocksBatchManager> theBatchManagerList) {
        mBackingStore = theBackingStore;
        mHashFunction = HashFunctions.SDBM;
        // Striped.lock(n) gives n lock stripes, and getKeyLock picks one from the key's mapped
        // bytes.
        mKeyLockStripper = Striped.lock(theConcurrencyLevel);
        mChunksCount = theBulkMode ? M_BULK_CHUNK_COUNT : M_CHUNK_COUNT;
        mBloomFilter = new byte[mChunksCount];
        Arrays.fill(mBloomFilter, (byte) 0);
        mBatchesList = theBatchManagerList;
    }

    @Override
    public boolean contains(final byte[] theKey) {
        // Read can't be done with when update is in progress
        flush();
        return mBackingStore.get(theKey) != null;
    }

    @Override
    public byte[] get(byte[] theKey) {
        if (mIsFlushed) {
            return mBackingStore.get(theKey);
        }

        acquire(1);
        try {

            // Math.abs(Integer.MIN_VALUE) is still negative, so Math.max clamps that case to 0 and
            // the modulo below stays within the array.
            int aKeyHash = Math.max(0, Math.abs(mHashFunction.hash(theKey, 0, theKey.length)));
            int aBloomIndex = aKeyHash % mChunksCount;

            // A zero flag means no put since the last flush hashed to this chunk, so the store
            // already holds the current value; a set flag may come from another key in the same
            // chunk, which costs only an unneeded flush.
            if (mBloomFilter[aBloomIndex] == 0) {
                return mBackingStore.get(theKey);
            }
        } finally {
            release(1);
        }

        // Write pending batches and clear the bloom filter
        acquire(Integer.MAX_VALUE);
        try {
            // Holding all permits means no put is adding to a batch while every batch is written;
            // the lookup then sees the queued value.
            mBatchesList.forEach(RocksBatchManager::write);
            return mBackingStore.get(theKey);
        } finally {
            // Flags are cleared and the table marked flushed in the same exclusive section, so no
            // put can set a flag in between and lose it.
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    @Override
    public void put(byte[] theKey, byte[] theValue) {
        int aKeyHash = Math.max(0, Math.abs(mHashFunction.hash(theKey, 0, theKey.length)));

        int aBatchListSize = mBatchesList.size();
        // For example, hash 10 with 8 batches picks batch 2 and flag chunk 10 % 1048576 = 10.
        int aBatchIndex = aKeyHash % aBatchListSize;
        RocksBatchManager aBatchManager = mBatchesList.get(aBatchIndex);

        // One shared permit lets puts run in parallel with each other; they block only while a
        // flush or a get's batch write holds every permit.
        acquire(1);
        try {
            int aBloomIndex = aKeyHash % mChunksCount;
            mBloomFilter[aBloomIndex] = 1;
            mIsFlushed = false;

            aBatchManager.add(mBackingStore, theKey, theValue);
        } finally {
            release(1);
        }
    }

    @Override
    public byte[] putIfAbsent(byte[] theKey, byte[] theValue) {
        // Read can't be done with when update is in progress
        flush();

        // The stripe lock stops a concurrent Updater or putIfAbsent on the same key from
        // interleaving with this check-and-set.
        Lock aLock = getKeyLock(theKey);

        aLock.lock();

        try {
            mIsFlushed = false;
            return mBackingStore.putIfAbsent(theKey, theKey.length, theValue, theValue.length);
        }
        finally {
            aLock.unlock();
        }
    }

    @Override
    public byte[] remove(byte[] theKey) throws IOException {
        flush();
        // Reads before removing so the previous value, or null when absent, can be returned; the
        // store is untouched when nothing is found.
        byte[] val = mBackingStore.get(theKey);
        if(val != null)
        {
            mBackingStore.remove(theKey);
        }

        return val;
    }

    @Override
    public EntryUpdater lockForUpdate(byte[] theKey) throws IOException {
        return new Updater(theKey, getKeyLock(theKey));
    }

    @Override
    public void persist() throws IOException {
        flush();
    }

    @Override
    public void close() throws IOException {
        // Only the first close wins the compare-and-set; later calls return without flushing or
        // disposing again.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        flush();
        // Batches are flushed before disposal so queued entries reach the store, and the list is
        // cleared so nothing uses disposed batches.
        mBatchesList.forEach(RocksBatchManager::dispose);
        mBatchesList.clear();
    }

    @Override
    public long estimatedSize() {
        return mBackingStore.estimatedSize();
    }

    @Override
    public long size() {
        flush();
        return mBackingStore.size();
    }

    @Override
    public CloseableIterator<EntryCursor> iterator() {
        return new Iter();
    }

    /**
     * Writes all queued batches so reads, sizes and iteration reflect every earlier put; the
     * unlocked check makes repeated calls cheap.
     */
    private void flush() {
        if (mIsFlushed) {
            return;
        }
        acquire(Integer.MAX_VALUE);
        try {
            // Checked again because another thread may have flushed while this one waited for the
            // permits.
            if (mIsFlushed) {
                return;
            }
            mBatchesList.forEach(RocksBatchManager::write);
        } finally {
            mIsFlushed = true;
            Arrays.fill(mBloomFilter, (byte) 0);
            release(Integer.MAX_VALUE);
        }
    }

    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            // Restores the interrupt flag before rethrowing so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }

    private Lock getKeyLock(byte[] theKey) {
        return mKeyLockStripper.get(BytesUtils.mapKey(theKey));
    }

    /**
     * Holds one key's stripe lock from construction until release, and routes get, put and
     * putIfAbsent through the table with that key.
     */
    private class Updater implements EntryUpdater {

        private final byte[] key;
        private final Lock keyLock;

        private Updater(byte[] theKey, Lock theKeyLock) {
            key = theKey;
            keyLock = theKeyLock;
            // The lock is taken in the constructor, so the caller of lockForUpdate owns it and
            // must call release exactly once to free the stripe.
            keyLock.lock();
        }

        @Override
        public byte[] get() throws IOException {
            return RocksHashTable.this.get(key);
        }

        @Override
        public void put(byte[] theValue) {
            RocksHashTable.this.put(key, theValue);
        }

        @Override
        public byte[] putIfAbsent(byte[] theValue) {
            return RocksHashTable.this.putIfAbsent(key, theValue);
        }

        @Override
        public void release() {
            keyLock.unlock();
        }
    }

    private class Iter implements CloseableIterator<EntryCursor> {
        private final DefaultIterator baseIter;
        private final Cursor cursor;

        private Iter() {
            // Flushes first so entries still queued in batches appear in the iteration.
            flush();
            baseIter = mBackingStore.getDefaultIterator();
            baseIter.seekToFirst();
            cursor = new Cursor();
        }

        @Override
        public boolean hasNext() {
            return baseIter.hasNext();
        }

        @Override
        public EntryCursor next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The same Cursor object is refilled on every call, so callers must copy key and value
            // before asking for the next entry.
            cursor.key = baseIter.key();
            cursor.value = baseIter.value();
            baseIter.next();
            return cursor;
        }

        @Override
        public void close() throws RuntimeException {
            try {
                baseIter.close();
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * Mutable holder refilled by Iter; its fields are package-visible so Iter can set them
     * directly.
     */
    private static class Cursor implements EntryCursor {
        byte[] key;
        byte[] value;

        @Override
        public byte[] key() {
            return key;
        }

        @Override
        public byte[] value() {
            return value;
        }

        @Override
        public boolean keyEquals(byte[] bytes) {
            // Comparing lengths first skips the byte comparison when sizes differ.
            return bytes.length == key.length && BytesUtils.equals(key, bytes);
        }

        @Override
        public boolean valueEquals(byte[] bytes) {
            return bytes.length == value.length && BytesUtils.equals(value, bytes);
        }

        @Override
        public int keyLength() {
            return key.length;
        }

        @Override
        public int valueLength() {
            return value.length;
        }

        @Override
        public int entryLength() {
            return key.length + value.length;
        }
    }
}
