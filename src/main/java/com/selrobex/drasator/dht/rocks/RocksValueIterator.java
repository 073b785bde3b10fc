/*
 * Walks a LongKeyIterator over the local store and turns each entry into one reusable
 * ObjectLongCursor: the stored long key becomes the cursor value and the stored bytes, decoded
 * through ValueIO and the MappingDictionary, become the cursor key. The cursor index doubles as
 * position, with -1 meaning not started, so the first hasNext seeks to the first entry and reset
 * starts over the same way. A flag caches the hasNext answer until next consumes it.
 */
package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Value;
import com.drasator.starrocks.iterator.LongKeyIterator;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * Value iterator backed by local RocksDB
 */
public final class RocksValueIterator extends UnmodifiableIterator<ObjectLongCursor<Value>> implements CloseableIterator<ObjectLongCursor<Value>> {

    private final LongKeyIterator mRocksIterator;
    private final ValueIO mValueIO;
    private final MappingDictionary mDictionary;
    /**
     * Last answer from hasNext, valid only while mHasNextCalled is true.
     */
    private boolean mHasNext;
    private boolean mHasNextCalled;
    private final ObjectLongCursor<Value> cursor = new ObjectLongCursor<>();

    public RocksValueIterator(LongKeyIterator valueIterator, ValueIO io, MappingDictionary mapper) {
        mValueIO = io;
        mRocksIterator = valueIterator;
        mDictionary = mapper;
        cursor.index = -1;
        mHasNextCalled = false;
        Disposables.markCreated(this);
    }

    @Override
    public void close() {
        Disposables.markReleased(this);
        try {
            mRocksIterator.close();
        } catch (IOException theE) {
            throw new RuntimeException(theE);
        }
    }

    @Override
    public boolean hasNext() {
        // Repeated hasNext calls return the cached answer instead of asking the underlying
        // iterator again.
        if (mHasNextCalled) {
            return mHasNext;
        }
        // Index -1 means nothing read yet, so the iterator is positioned with seekToFirst rather
        // than advanced.
        if (cursor.index < 0) {
            mHasNext = mRocksIterator.seekToFirst();
        } else {
            mHasNext = mRocksIterator.hasNext();
        }
        mHasNextCalled = true;
        return mHasNext;
    }

    @Override
    public ObjectLongCursor<Value> next() {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        // Clearing the flag makes the next hasNext ask the underlying iterator again.
        mHasNextCalled = false;

        try {
            cursor.value = mRocksIterator.key();
            final byte[] aBytes = mRocksIterator.value();
            // Bytes are read big-endian; for example the third entry read leaves index at 2.
            cursor.key = mValueIO.read(ByteBuffers.wrap(aBytes, ByteOrder.BIG_ENDIAN), mDictionary);
            cursor.index++;
            mRocksIterator.next();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }

        return cursor;

    }

    public void reset() {
        cursor.index = -1;
        // Index -1 together with a cleared flag makes the next hasNext seek to the first entry
        // again.
        mRocksIterator.reset();
        mHasNextCalled = false;
    }
}
