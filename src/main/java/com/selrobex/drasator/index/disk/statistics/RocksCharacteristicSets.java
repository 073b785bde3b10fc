/*
 * Persists characteristic sets into the database's characteristic-set key-value store and keeps a
 * prefix tree of their signatures. Each record's key is the transaction id followed by the
 * signature keys, and its value is the compressed set. `addAll` fills a shared write batch, writes
 * it, and only then adds the sets to the trie. `start` seeds the trie with the keys already
 * stored, using empty values. `finish` flushes pending writes and finishes the trie, and `close`
 * disposes the batch and the trie.
 */
package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.memory.accessor.ByteAccessor;
import com.selrobex.memory.accessor.impl.ByteOrderUtil;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.index.statistics.CharacteristicSets;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSet;
import com.selrobex.drasator.index.statistics.LeanCharacteristicSetCompressor;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.BatchByteWriter;
import com.drasator.starrocks.batches.BatchElementWriter;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.readers.CharacteristicStatsBufferedReader;

import java.io.IOException;
import java.util.Collection;

/**
 * A collection of {@link LeanCharacteristicSet}.
 */
final class RocksCharacteristicSets implements CharacteristicSets<LeanCharacteristicSet> {

    /**
     * Buffer size handed to the write batch: 1024 * 1024 = 1,048,576 bytes.
     */
    private final static int BATCH_SIZE = 1024 * 1024;

    private final long mTxId;
    private final RocksPrefixTree mTrie;
    private final NativeKVStore mNativeKVStore;
    private final NativeDatabase mNativeDatabase;
    private final BatchElementWriter mBatchWriter;
    private final RocksBatchManager mBatch;

    private final LeanCharacteristicSetCompressor mCompressor;

    RocksCharacteristicSets(NativeDatabase theNativeDatabase, long theTxId) {
        mTxId = theTxId;
        mTrie = new RocksPrefixTree(theNativeDatabase, theTxId);

        mNativeDatabase = theNativeDatabase;
        mCompressor = new LeanCharacteristicSetCompressor();
        mNativeKVStore = theNativeDatabase.getCharacteristicSetsStore();
        mBatch = mNativeKVStore.newBatch(BATCH_SIZE, false, false);
        mBatchWriter = mBatch.getByteWriter();
    }

    @Override
    public void addAll(Collection<LeanCharacteristicSet> theSets) {
        try {
            for (LeanCharacteristicSet aCharacteristicSet: theSets) {
                final long[] aKeys = aCharacteristicSet.signature().getKeys();

                // The key holds 8 bytes for the transaction id plus 8 bytes per signature key,
                // which matches `serializeKey`. For example, 3 keys give 8 + 24 = 32 bytes.
                final int aKeySize = 8 + (aKeys.length<<3);
                final int aValueSize = aCharacteristicSet.valueSizeInBytes();
                // try to use write buffer
                if (mBatchWriter.startBufferWriting(aKeySize, aValueSize)) {
                    serializeToBuffer(aCharacteristicSet, mBatchWriter, aKeys);
                    mBatchWriter.stopBufferWriting();

                } // otherwise buffer is insufficient - flush it and add record that is bigger than buffer
                else {
                    // The record does not fit in the remaining buffer, so pending records are
                    // written first and this record is then added on its own, built from
                    // standalone arrays.
                    mBatch.write();
                    appendRecord(aCharacteristicSet, aKeys, aKeySize, aValueSize);
                }
            }

            // Writes whatever is still pending, including records added through `appendRecord`.
            // This happens before the trie is touched, so an IOException leaves the trie unchanged
            // for this call.
            mBatch.write();

            //add keys into trie
            updateTrie(theSets);

        }
        catch (IOException e) {
            throw Utilities.rethrow(e);
        }
    }

    /**
     * Runs only after the batch has been written. Each set is stored under its signature keys.
     */
    private void updateTrie(Collection<LeanCharacteristicSet> theSets){
        // add keys into trie
        for (LeanCharacteristicSet aCharacteristicSet: theSets) {
            mTrie.add(aCharacteristicSet.signature().getKeys(), aCharacteristicSet);
        }
    }

    /**
     * Builds key and value arrays of exactly the precomputed sizes for a record that bypasses the
     * batch buffer.
     */
    private void appendRecord(LeanCharacteristicSet aCharacteristicSet, long[] theKeys, int theKeySize, int theValueSize) throws IOException {
        ByteArrayWriter aKeyByteWriter = new ByteArrayWriter(theKeySize);
        ByteArrayWriter aValueByteWriter = new ByteArrayWriter(theValueSize);
        serializeKey(aKeyByteWriter, theKeys);
        serializeValue(aValueByteWriter, aCharacteristicSet);
        mBatch.add(mNativeKVStore, aKeyByteWriter.asArray(), aValueByteWriter.asArray());
    }

    /**
     * Writes the key before the value into space reserved by `startBufferWriting`. The caller
     * closes the reservation with `stopBufferWriting`.
     */
    private void serializeToBuffer(LeanCharacteristicSet aCharacteristicSet, BatchElementWriter theBatchWriter, long[] theKeys) throws IOException{
        BatchByteWriter aKeyWriter = theBatchWriter.startKeyWriting();
        serializeKey(aKeyWriter, theKeys);

        BatchByteWriter aValueWriter = theBatchWriter.startValueWriting();
        serializeValue(aValueWriter, aCharacteristicSet);

    }

    /**
     * The transaction id goes first, so every record of one transaction shares the same 8-byte key
     * prefix.
     */
    private void serializeKey (BatchByteWriter aKeyWriter, long[] theKeys){
        aKeyWriter.writeLongB(mTxId);
        for (long aKey: theKeys) {
            aKeyWriter.writeLongB(aKey);
        }
    }

    /**
     * The space reserved for this output is taken from `valueSizeInBytes` of the same set.
     */
    private void serializeValue(ByteWriter theByteWriter, LeanCharacteristicSet aCharacteristicSet) throws IOException {
        mCompressor.compress(aCharacteristicSet, theByteWriter);
    }

    @Override
    public PrefixTree<LeanCharacteristicSet> getTrie() {
        return mTrie;
    }

    /**
     * Flushes the batch first, then finishes the trie.
     */
    void finish() {
        mBatch.write();
        mTrie.finish();
    }

    @Override
    public void close() {
        AutoCloser.close(mBatch::dispose,
                         mTrie);
    }

    /**
     * Rebuilds the trie from keys already stored in the key-value store and returns this instance
     * so calls can be chained.
     */
    public RocksCharacteristicSets start() {
        CharacteristicStatsBufferedReader aBufferedReader = new CharacteristicStatsBufferedReader(mTxId, mNativeDatabase, mNativeKVStore);
        try {
            while (aBufferedReader.next()) {
                final ByteReader aByteBuffer = aBufferedReader.key();
                // Works out how many 8-byte longs the key holds. For example, a 32-byte key gives
                // 4.
                final int aLongNumber = (int) (aByteBuffer.length() >> 3);
                final long[] aKey = new long[aLongNumber];
                for (int i = 0; i < aLongNumber; i++) {
                    aKey[i] = ByteOrderUtil.readLong(ByteAccessor.BYTE_READER_BYTE_ACCESSOR, aByteBuffer, aByteBuffer.getPosition(), true);
                }
                // Inserts only the key, with the trie's empty value, because no set value is
                // decoded here.
                mTrie.put(aKey, mTrie.getEmptyValue());
            }
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        } finally {
            // Disposes the reader in `finally`, so it is released even when reading fails.
            aBufferedReader.dispose();
        }

        return this;
    }
}
