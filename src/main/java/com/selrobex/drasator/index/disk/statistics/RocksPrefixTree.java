/*
 * Stores and fetches the compressed characteristic sets of a prefix tree in the database's
 * characteristic-sets store. The DiskPrefixTree base, created with a 16384-entry cache, an empty
 * set as default and a radix tree, calls getValueFromDisk and saveValueToDisk. Each key is the
 * statistics tx id followed by the trie key's longs, so one store can hold sets for several tx
 * ids. Lookup keys are built in per-thread direct buffers, which are held in a map keyed by thread
 * id and freed on close.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Maths;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.trie.RadixTree;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.disk.DiskPrefixTree;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetCompressor;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Native/RocksDB trie for characteristic sets.
 */
public final class RocksPrefixTree extends DiskPrefixTree<LeanCharacteristicSet> {


    /**
     * When a thread's buffer is too small, its replacement is rounded up to a multiple of 4096.
     * For example, a need of 4104 bytes gives 8192.
     */
    private static final int BUFFER_SIZE_GRANULARITY = 1024 * 4;

    private static final int ROCKS_TRIE_CACHE_CAPACITY = 16_384;

    private final long mTxId;

    private final NativeKVStore mNativeKVStore;

    private final LeanCharacteristicSetCompressor mCompressor;

    /**
     * compute on this map replaces or reuses a thread's buffer atomically for that thread id.
     */
    private final ConcurrentMap<Long, ByteBuffer> mMap = new ConcurrentHashMap<>();

    RocksPrefixTree(NativeDatabase theNativeDatabase, long theTxId) {
        super(ROCKS_TRIE_CACHE_CAPACITY,
                LeanCharacteristicSet.empty(new long[0]),
                new RadixTree<>());
        mTxId = theTxId;
        mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
        mCompressor = new LeanCharacteristicSetCompressor();

        Disposables.markCreated(this);
    }

    @Override
    protected LeanCharacteristicSet getValueFromDisk(long[] theKey) throws IOException {
        // decompress returns an array, and only its first set is used as the stored value.
        return mCompressor.decompress(new ByteArrayReader(mNativeKVStore.get(getKeyBuffer(theKey))))[0];
    }

    @Override
    protected void saveValueToDisk(long[] theKey, LeanCharacteristicSet value) {
        // The key size is 8 bytes of tx id plus 8 per key element; a 3-element key gives 32 bytes.
        final int aKeySize = Long.BYTES + (theKey.length << 3);
        final int aValueSize = value.valueSizeInBytes();
        final ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(aKeySize);
        final ByteArrayWriter aValueByteWriter = new ByteArrayWriter(aValueSize);

        try {
            serializeKey(aKeyByteWriter, theKey);
            serializeValue(aValueByteWriter, value);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }

        // Every save is flushed at once, so a value written here is persisted before the method
        // returns.
        mNativeKVStore.put(aKeyByteWriter.asArray(), aKeySize, aValueByteWriter.asArray(), aValueSize);
        mNativeKVStore.flush();
    }

    private void serializeKey(ByteArrayWriter aKeyWriter, long[] theKeys) {
        // The tx id is written first, matching the layout that getKeyBuffer builds for lookups.
        aKeyWriter.writeLongB(mTxId);
        for (final long aKey : theKeys) {
            aKeyWriter.writeLongB(aKey);
        }
    }

    private void serializeValue(ByteWriter theByteWriter, LeanCharacteristicSet aCharacteristicSet) throws IOException {
        mCompressor.compress(aCharacteristicSet, theByteWriter);
    }

    private ByteBuffer getKeyBuffer(long[] theKey) {
        // The key needs 8 bytes of tx id plus 8 bytes per element, so a 2-element key takes 24
        // bytes.
        final int requiredBufferCapacity = Long.BYTES * (1 + theKey.length);
        final ByteBuffer aByteBuffer = obtainThreadLocalBuffer(requiredBufferCapacity);
        //assumes big endian
        aByteBuffer.putLong(mTxId);
        // The long view starts at the buffer's current position, right after the tx id, and keeps
        // the buffer's big-endian order. Writing through the view does not move the parent
        // buffer's position, so the next line advances it by hand.
        aByteBuffer.asLongBuffer().put(theKey);
        aByteBuffer.position(aByteBuffer.position() + theKey.length * Long.BYTES);
        return aByteBuffer;
    }

    /**
     * With no buffer yet, one of exactly the required size is allocated. A large enough buffer is
     * cleared and reused. A smaller one is freed and replaced by one rounded up to the 4 KiB
     * granularity.
     */
    private ByteBuffer obtainThreadLocalBuffer(final int requiredBufferCapacity) {
        return mMap.compute(Thread.currentThread().getId(), (threadId, existingPtr) -> {
            if (existingPtr == null) {
                return ByteBuffers.allocateDirect(requiredBufferCapacity, ByteOrder.BIG_ENDIAN);
            } else if (existingPtr.capacity() >= requiredBufferCapacity) {
                existingPtr.clear();
                return existingPtr;
            } else {
                ByteBuffers.freeDirectByteBuffer(existingPtr);
                final int capacity = Maths.roundUp(requiredBufferCapacity,
                                             BUFFER_SIZE_GRANULARITY);
                return ByteBuffers.allocateDirect(capacity, ByteOrder.BIG_ENDIAN);
            }
        });
    }

    @Override
    public void finish() {
        mNativeKVStore.flush();
    }

    @Override
    public void close() {
        // Runs the base close before freeing every per-thread buffer, so no lookup may run after
        // close; the map is then emptied.
        Disposables.markReleased(this);
        super.close();
        mMap.values().forEach(ByteBuffers::freeDirectByteBuffer);
        mMap.clear();
    }
}
