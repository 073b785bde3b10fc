/*
 * Stores values in a native key-value store keyed by big-endian long ids taken from a timestamp
 * generator. Writes are buffered in batches, and each id selects a batch by remainder. Reads,
 * contains, iteration and persist flush all batches first, so they see every earlier write. A
 * semaphore with Integer.MAX_VALUE permits coordinates the two sides: each write holds one permit
 * and a flush takes them all, so a flush waits for running writes and holds off new ones.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.HashUtil;
import com.selrobex.drasator.dht.rocks.RocksValueIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatchManager;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RocksValueFile extends BaseRocksValueFile {
    /**
     * True when no batched write is pending; it is volatile so flush can skip the semaphore on the
     * common already-flushed path.
     */
    private volatile boolean mIsFlushed = true;
    private final AtomicBoolean mClosed = new AtomicBoolean(false);
    private final List<RocksBatchManager> mBatchManagersList;
    private final Semaphore mSemaphore = new Semaphore(Integer.MAX_VALUE, false);

    /**
     * Creates one default batch per available processor to spread concurrent writes.
     */
    public RocksValueFile(MappingDictionary theDictionary, NativeKVStore theBackingStore, Metadata theOptions, Path theRootDir) throws IOException {
        this(theDictionary , theBackingStore, theOptions, theRootDir, new CopyOnWriteArrayList<RocksBatchManager>());

        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            mBatchManagersList.add( mBackingStore.newDefaultBatch(false));
        }
    }

    /**
     * Uses the caller's batch list as given; write selects among however many batches it holds.
     */
    public RocksValueFile(MappingDictionary theDictionary, NativeKVStore theBackingStore, Metadata theOptions, Path theRootDir, List<RocksBatchManager> batches) throws IOException {
        super(theDictionary, theBackingStore, theOptions, theRootDir, false);
        mBatchManagersList = batches;
    }

    @Override
    public long write(ByteOutput bytes, long requestedOffset) throws IOException {
        assert requestedOffset == -3;
        acquire(1);
        try {
            final long aNextId = mTimestampGenerator.nextTimestamp();
            final int aSize = mBatchManagersList.size();
            // The id picks a batch by remainder; for example, with 8 batches, id 21 goes to batch
            // 5.
            final int aIndex = (int) (aNextId % aSize);
            final RocksBatchManager aBatchManager = mBatchManagersList.get(aIndex);
            aBatchManager.addBELong(mBackingStore, aNextId, bytes.data, bytes.length);

            mSize.increment();
            return aNextId;
        }
        finally {
            // Pending writes are marked in finally, so even a failed write makes the next read
            // flush.
            mIsFlushed = false;
            release(1);
        }
    }

    @Override
    public boolean contains(long offset, ByteOutput bytes) throws IOException {
        flush();
        byte[] existingBytes = mBackingStore.getBELong(offset);
        return HashUtil.rangeEquals(existingBytes, 0, bytes.data, 0, bytes.length);
    }

    @Override
    public Value read(long offset) throws IOException {
        flush();
        byte[] value = mBackingStore.getBELong(offset);
        if (value == null) {
            return null;
        }
        return mValueIO.read(ByteBuffers.wrap(value, ByteOrder.BIG_ENDIAN), mDictionary);
    }

    @Override
    public void persist() throws IOException {       
        flush();
    }

    @Override
    public CloseableIterator<ObjectLongCursor<Value>> iterator() {
        flush();
        return new RocksValueIterator(mBackingStore.getLongIterator(), mValueIO, mDictionary);
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first close run; later calls return at once instead of
        // disposing the batches twice.
        if (!mClosed.compareAndSet(false, true)) {
            return;
        }

        super.close();
        mBatchManagersList.forEach(RocksBatchManager::dispose);
        mBatchManagersList.clear();
    }

    private void flush() {
        if (mIsFlushed) {
            return;
        }
        // take all permits so no write is in progress while batches are written
        acquire(Integer.MAX_VALUE);
        try {
            // Checked again after acquiring, because another thread may have flushed while this
            // one was waiting for the permits.
            if (!mIsFlushed) {
                mBatchManagersList.forEach(RocksBatchManager::write);
            }
        }
        finally {
            // The flag and the permits are reset in finally, so a failing batch write never leaves
            // writers blocked on the semaphore.
            mIsFlushed = true;
            release(Integer.MAX_VALUE);
        }
    }

    /**
     * On interruption, the thread's interrupt status is restored and the exception is rethrown
     * unchecked, so callers need not declare InterruptedException.
     */
    private void acquire(int thePermits) {
        try {
            mSemaphore.acquire(thePermits);
        } catch (InterruptedException theE) {
            Thread.currentThread().interrupt();
            throw Utilities.rethrow(theE);
        }
    }

    private void release(int thePermits) {
        mSemaphore.release(thePermits);
    }
}
