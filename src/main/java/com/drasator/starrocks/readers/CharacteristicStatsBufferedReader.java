/*
 * Walks the entries a transaction stored and exposes each key with its transaction prefix removed.
 * Entries come either from the fetch buffer filled by fetchNext or from the iterator directly.
 * Both paths set mResultByteReader, which key() returns until the next entry is read.
 */
package com.drasator.starrocks.readers;

import com.selrobex.common.io.ByteReader;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.index.NativeDatabase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the characteristic sets a transaction stored: the keys that follow the transaction id.
 */
public final class CharacteristicStatsBufferedReader extends BaseBufferedReader {

    /**
     * A second view of the fetch buffer, so reading a key does not move the position of the buffer
     * itself.
     */
    private final ByteBuffer mView;

    public CharacteristicStatsBufferedReader(final long theTxId, final NativeDatabase theNativeDatabase, final NativeKVStore theNativeKVStore) {
        super(theTxId, theNativeDatabase, theNativeKVStore);
        // The duplicate shares the bytes of mByteBuffer but has its own position and byte order.
        mView = mByteBuffer.duplicate().order(ByteOrder.nativeOrder());
    }

    /**
     * @return the key of the current entry without its transaction id
     */
    public ByteReader key() {
        return mResultByteReader;
    }

    /**
     * Entries in the fetch buffer: key length and value length in native order, each followed by
     * the bytes.
     */
    @Override
    protected void readNextElement() {
        final int aStart = mByteBuffer.position();
        final int aKeyLength = mByteBuffer.getInt(aStart);
        final int aValueLength = mByteBuffer.getInt(aStart + Integer.BYTES + aKeyLength);
        // Skips the keySize() prefix bytes. With aStart 0, a 20-byte key and keySize() of 9, the
        // reader sees bytes 13 through 23, length 11.
        mByteBufferReader.setSource(mView, aStart + Integer.BYTES + keySize(), aKeyLength - keySize());
        mResultByteReader = mByteBufferReader;
        // Moves past both length fields and both payloads. With a 20-byte key and a 4-byte value,
        // the next entry starts at 32.
        mByteBuffer.position(aStart + 2 * Integer.BYTES + aKeyLength + aValueLength);
        mFetched--;
    }

    @Override
    protected void fetchKeyValue0() {
        final byte[] aKey = currentKey(mIteratorId);
        mMemoryByteReader.setBytes(aKey, keySize(), aKey.length - keySize());
        mResultByteReader = mMemoryByteReader;
    }

    @Override
    protected native byte fetchNext(final long theDbHandle, final long theCfId, final long theIteratorId, final ByteBuffer theByteBuffer,
                                    final int theBufferSize, final long theTxId);

    private native byte[] currentKey(long theIteratorId);
}
