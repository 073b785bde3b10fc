/*
 * Walks a transaction's property statistics and turns each entry into a property id and a
 * ByteReader over its value. Entries come either from the fetch buffer, decoded by
 * readNextElement, or straight from the native iterator through fetchKeyValue0. Both paths set
 * mPropertyId and mResultByteReader, which propertyId() and value() then return.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.io.ByteReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the property statistics a transaction stored: keyed by the transaction id and the property
 * id, both big-endian.
 */
public final class PropertyStatsBufferedReader extends BaseBufferedReader {

    /**
     * A second view of the fetch buffer, so reading a value does not move the position of the
     * buffer itself.
     */
    private final ByteBuffer mView;

    private long mPropertyId;

    public PropertyStatsBufferedReader(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
        // The duplicate shares the buffer's content but has its own position and order, so reading
        // a value never moves the position that readNextElement advances.
        mView = mByteBuffer.duplicate().order(ByteOrder.nativeOrder());
    }

    /**
     * @return the property id of the current entry
     */
    public long propertyId() {
        return mPropertyId;
    }

    /**
     * @return the statistics of the current entry
     */
    public ByteReader value() {
        return mResultByteReader;
    }

    @Override
    protected void readNextElement() {
        final int aStart = mByteBuffer.position();
        final int aKeyLength = mByteBuffer.getInt(aStart);
        mPropertyId = bigEndianLong(mByteBuffer, aStart + Integer.BYTES + keySize());
        // An entry is laid out as key length, key, value length, value; with aStart 0 and a
        // 16-byte key, the value length sits at 20 and the value starts at 24.
        final int aValueStart = aStart + 2 * Integer.BYTES + aKeyLength;
        final int aValueLength = mByteBuffer.getInt(aValueStart - Integer.BYTES);
        mByteBufferReader.setSource(mView, aValueStart, aValueLength);
        mResultByteReader = mByteBufferReader;
        // Moving past the value leaves the position at the next entry's key length.
        mByteBuffer.position(aValueStart + aValueLength);
        mFetched--;
    }

    @Override
    protected void fetchKeyValue0() {
        final byte[] aKey = currentKey(mIteratorId);
        mPropertyId = bigEndianLong(ByteBuffer.wrap(aKey), keySize());
        final byte[] aValue = currentValue(mIteratorId);
        mMemoryByteReader.setBytes(aValue, 0, aValue.length);
        mResultByteReader = mMemoryByteReader;
    }

    private static long bigEndianLong(final ByteBuffer theBuffer, final int theOffset) {
        long aValue = 0;
        for (int i = 0; i < Long.BYTES; i++) {
            // Builds the long most significant byte first, whatever the buffer's byte order; six
            // zero bytes followed by 01 02 give 258.
            aValue = (aValue << 8) | (theBuffer.get(theOffset + i) & 0xFFL);
        }
        return aValue;
    }

    @Override
    protected native byte fetchNext(final long theDbHandle, final long theCfId, final long theIteratorId, final ByteBuffer theByteBuffer,
                                    final int theBufferSize, final long theTxId);

    private native byte[] currentKey(long theIteratorId);

    private native byte[] currentValue(long theIteratorId);
}
