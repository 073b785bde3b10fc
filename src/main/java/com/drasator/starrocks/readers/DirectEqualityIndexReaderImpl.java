/*
 * Reads one transaction's direct entries, each mapping an id to its canonical id. It does this in
 * three ways: a single lookup in getLong, a count in size, and a walk through the fetch buffer or
 * the iterator that fills mId and mCanonical. Keys use ByteBuffer's default big-endian order: a
 * 9-byte transaction prefix, then the 8-byte id.
 */
package com.drasator.starrocks.readers;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the direct entries a transaction wrote into the equality index: the key is the prefix 0,
 * the transaction id and the id, the value is the canonical id, all big-endian.
 */
public final class DirectEqualityIndexReaderImpl extends BaseBufferedReader implements DirectEqualityIndexReader {

    /**
     * The leading byte of every direct key; keySize() counts it together with the transaction id.
     */
    static final byte DIRECT_PREFIX = 0;

    private long mId;

    private long mCanonical;

    public DirectEqualityIndexReaderImpl(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    /**
     * The canonical id of the given id as of the given transaction, the id itself when it has none.
     */
    public static long getLong(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore, final long theId) {
        // The key is 17 bytes: prefix byte, transaction id, id. The first 8 bytes of the value are
        // read big-endian as the canonical id.
        final byte[] aKey = ByteBuffer.allocate(1 + 2 * Long.BYTES).put(DIRECT_PREFIX).putLong(theTxId).putLong(theId).array();
        final byte[] aValue = theNativeKVStore.get(aKey);
        return aValue == null ? theId : ByteBuffer.wrap(aValue).getLong();
    }

    /**
     * The number of direct entries the given transaction wrote.
     */
    public static long size(final long theDbAddress, final long theCfAddress, final long theTxId) {
        // Only the 9-byte prefix is passed, so every id of this transaction is counted.
        return countPrefix(theDbAddress, theCfAddress, ByteBuffer.allocate(1 + Long.BYTES).put(DIRECT_PREFIX).putLong(theTxId).array());
    }

    @Override
    protected byte[] createTransactionKey(final long theTxId) {
        return ByteBuffer.allocate(keySize()).put(DIRECT_PREFIX).putLong(theTxId).array();
    }

    @Override
    protected int keySize() {
        return 1 + Long.BYTES;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public long getCanonical() {
        return mCanonical;
    }

    @Override
    public boolean skipTo(final long theId) {
        // Seeks with the full 17-byte key, so it finds the first entry at or after theId within
        // the transaction. The result is saved before resetState runs.
        final boolean aFound = seek(mIteratorId, ByteBuffer.allocate(keySize() + Long.BYTES).put(DIRECT_PREFIX).putLong(mTxId).putLong(theId).array());
        resetState();
        return aFound;
    }

    /**
     * Entries in the fetch buffer: key length and value length in native order, each followed by
     * the bytes.
     */
    @Override
    protected void readNextElement() {
        final int aStart = mByteBuffer.position();
        final int aKeyLength = mByteBuffer.getInt(aStart);
        final int aValueStart = aStart + 2 * Integer.BYTES + aKeyLength;
        // The value length sits just before the value. With aStart 0 and a 17-byte key, the value
        // starts at 25 and its length is read at 21.
        final int aValueLength = mByteBuffer.getInt(aValueStart - Integer.BYTES);
        // The lengths are read in mByteBuffer's order, but the stored longs are big-endian, so a
        // big-endian duplicate reads them without changing mByteBuffer.
        final ByteBuffer aBigEndian = mByteBuffer.duplicate().order(ByteOrder.BIG_ENDIAN);
        // The id follows the length field and the 9-byte prefix, at offset 13 when aStart is 0.
        mId = aBigEndian.getLong(aStart + Integer.BYTES + keySize());
        mCanonical = aBigEndian.getLong(aValueStart);
        // With an 8-byte value, the next entry starts at 33.
        mByteBuffer.position(aValueStart + aValueLength);
        mFetched--;
    }

    @Override
    protected void fetchKeyValue0() {
        // ByteBuffer.wrap is big-endian, and the absolute read at keySize() skips the prefix.
        mId = ByteBuffer.wrap(currentKey(mIteratorId)).getLong(keySize());
        mCanonical = ByteBuffer.wrap(currentValue(mIteratorId)).getLong();
    }

    @Override
    protected native byte fetchNext(final long theDbHandle, final long theCfId, final long theIteratorId, final ByteBuffer theByteBuffer,
                                    final int theBufferSize, final long theTxId);

    private native byte[] currentKey(long theIteratorId);

    private native byte[] currentValue(long theIteratorId);

    /**
     * Positions the iterator at the first entry not less than the key.
     *
     * @return whether there is such an entry with the iterator's prefix
     */
    private native boolean seek(long theIteratorId, byte[] theKey);

    private static native long countPrefix(long theDbAddress, long theCfAddress, byte[] thePrefix);
}
