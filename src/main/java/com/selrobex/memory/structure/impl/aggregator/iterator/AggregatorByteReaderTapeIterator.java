/*
 * Yields one segment holding one element read through a reader, with the hash codes given by
 * setByteReader. nextSegment gives that segment only while the shared marker is false, and sets
 * the marker to true. Across this iterator and whoever shares the marker, the element is therefore
 * given once. hasNext then gives the element once.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.impl.ByteReaderInput;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * One key with one element: an element too large for an aggregator's memory, read from its
 * reader. The marker, shared with the aggregator, tells whether the key was given since the
 * element was set.
 */
public final class AggregatorByteReaderTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    private final MutableBoolean mFetched;
    private final ByteReaderInput mInput = new ByteReaderInput();
    private final DefaultHashTableTapeElementInput mValue = new DefaultHashTableTapeElementInput();
    private ByteReader mReader;
    private boolean mPending;

    public AggregatorByteReaderTapeIterator(MemoryContext theMemoryContext, MutableBoolean theFetchedMarker) {
        mFetched = theFetchedMarker;
    }

    /**
     * The marker is left as it is, so a new element is offered only if the marker is false.
     */
    public void setByteReader(ByteReader theReader, int theHashCode, int thePartitionHashCode) {
        mReader = theReader;
        mHashCode = theHashCode;
        mPartitionHashCode = thePartitionHashCode;
        mRecordsCount = 1L;
        mPending = false;
    }

    @Override
    public long getSegmentAddress() {
        return 0L;
    }

    @Override
    protected boolean nextSegment0() {
        // With a reader set and the marker false, the first call returns true and sets the marker.
        // Every later call returns false until the marker is set to false elsewhere.
        if (mReader == null || mFetched.isTrue()) {
            mPending = false;
            return false;
        }
        mFetched.setTrue();
        mPending = true;
        return true;
    }

    @Override
    protected boolean hasNext0() {
        if (!mPending) {
            return false;
        }
        // Cleared before the element is built, so each segment gives it once; uniqueness mode is
        // on since the key has one value.
        mPending = false;
        mInput.init(mReader);
        mValue.setDelegate(mInput);
        mValue.setUniquenessMode(true);
        mTapeElementInput = mValue;
        return true;
    }

    @Override
    protected HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        // Only the pending element is dropped; the marker stays set, so a reset does not give the
        // segment again.
        mPending = false;
    }

    @Override
    protected void close0() {
        reset0();
    }

    @Override
    protected void dispose0() {
        reset0();
        // Without a reader, nextSegment returns false.
        mReader = null;
    }
}
