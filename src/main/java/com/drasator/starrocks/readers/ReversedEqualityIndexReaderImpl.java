/*
 * Iterates a transaction's reversed equality-index entries, exposing the canonical id and id
 * decoded from each key and hiding entries whose value marks them deleted. Entries come from the
 * fetch buffer through readNextElement or from the native iterator through fetchKeyValue0. Both
 * paths set mCanonical, mId and mDeleted, which next() checks after each super.next() call.
 */
package com.drasator.starrocks.readers;

import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the reversed entries a transaction wrote into the equality index: the key is the prefix 1,
 * the transaction id, the canonical id and the id, all big-endian; the value marks the entry active
 * (0) or deleted (1). Deleted entries are skipped.
 */
public final class ReversedEqualityIndexReaderImpl extends BaseBufferedReader implements ReversedEqualityIndexReader {

    static final byte REVERSED_PREFIX = 1;

    private static final byte DELETED = 1;

    private long mId;

    private long mCanonical;

    private boolean mDeleted;

    public ReversedEqualityIndexReaderImpl(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
    }

    @Override
    protected byte[] createTransactionKey(final long theTxId) {
        return ByteBuffer.allocate(keySize()).put(REVERSED_PREFIX).putLong(theTxId).array();
    }

    @Override
    protected int keySize() {
        // One prefix byte plus the eight-byte transaction id, so in a raw key the canonical id
        // starts at offset 9 and the id at offset 17.
        return 1 + Long.BYTES;
    }

    @Override
    public boolean next() {
        // Returns false only when the underlying reader runs out; any run of deleted entries is
        // skipped.
        while (super.next()) {
            if (!mDeleted) {
                return true;
            }
        }
        return false;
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
    public boolean skipTo(final long theId, final long theCanonical) {
        // The seek key puts the canonical id before the id, which matches index order even though
        // the parameters come in the opposite order; resetState runs whether or not an entry was
        // found.
        final boolean aFound = seek(mIteratorId,
                                    ByteBuffer.allocate(keySize() + 2 * Long.BYTES).put(REVERSED_PREFIX).putLong(mTxId).putLong(theCanonical).putLong(theId).array());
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
        final int aValueLength = mByteBuffer.getInt(aValueStart - Integer.BYTES);
        // A big-endian duplicate reads the key longs without changing the order or position of
        // mByteBuffer, whose lengths are in native order.
        final ByteBuffer aBigEndian = mByteBuffer.duplicate().order(ByteOrder.BIG_ENDIAN);
        mCanonical = aBigEndian.getLong(aStart + Integer.BYTES + keySize());
        mId = aBigEndian.getLong(aStart + Integer.BYTES + keySize() + Long.BYTES);
        // An empty value counts as active; only a first byte equal to DELETED marks the entry
        // deleted.
        mDeleted = aValueLength > 0 && mByteBuffer.get(aValueStart) == DELETED;
        mByteBuffer.position(aValueStart + aValueLength);
        mFetched--;
    }

    @Override
    protected void fetchKeyValue0() {
        // A wrapped array is big-endian by default, which matches the key encoding, and unlike
        // buffered entries it has no length prefix.
        final ByteBuffer aKey = ByteBuffer.wrap(currentKey(mIteratorId));
        mCanonical = aKey.getLong(keySize());
        mId = aKey.getLong(keySize() + Long.BYTES);
        final byte[] aValue = currentValue(mIteratorId);
        mDeleted = aValue.length > 0 && aValue[0] == DELETED;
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
}
