/*
 * Chains two segmented iterators, the disk one and then the memory one, into one sequence of keys.
 * nextSegment decides which one is current, and the element, hash and count getters all forward to
 * it, so they mean something only after a successful nextSegment. Reset, close and dispose are
 * forwarded to both.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

import java.util.NoSuchElementException;

/**
 * The keys of the spill files, then those in memory.
 */
public final class DefaultAggregatorTapeIterator implements ConventionalSegmentedTapeIterator {

    private final ConventionalSegmentedTapeIterator mDiskIterator;
    private final ConventionalSegmentedTapeIterator mMemoryIterator;
    /**
     * Null before the first nextSegment and after reset, close or dispose; hasNext then returns
     * false and next throws.
     */
    private ConventionalSegmentedTapeIterator mCurrent;
    private boolean mDiskDone;

    public DefaultAggregatorTapeIterator(ConventionalSegmentedTapeIterator theDiskIterator, ConventionalSegmentedTapeIterator theMemoryIterator) {
        mDiskIterator = theDiskIterator;
        mMemoryIterator = theMemoryIterator;
    }

    @Override
    public boolean nextSegment() {
        // With disk keys A and B and memory key C, the first two calls give A and B from disk; the
        // third finds disk exhausted, sets mDiskDone and gives C, and every later call asks only
        // the memory iterator.
        if (!mDiskDone) {
            if (mDiskIterator.nextSegment()) {
                mCurrent = mDiskIterator;
                return true;
            }
            mDiskDone = true;
        }
        mCurrent = mMemoryIterator;
        return mMemoryIterator.nextSegment();
    }

    @Override
    public boolean isSpilledSegment() {
        // Compared by identity, so this is true only while the current key came from the disk
        // iterator.
        return mCurrent == mDiskIterator;
    }

    @Override
    public int getHashCode() {
        return mCurrent.getHashCode();
    }

    @Override
    public int getPartitionHashCode() {
        return mCurrent.getPartitionHashCode();
    }

    @Override
    public long getRecordsCount() {
        return mCurrent.getRecordsCount();
    }

    @Override
    public void setUniquenessMode(boolean theUniquenessMode) {
        mDiskIterator.setUniquenessMode(theUniquenessMode);
        mMemoryIterator.setUniquenessMode(theUniquenessMode);
    }

    @Override
    public boolean hasNext() {
        return mCurrent != null && mCurrent.hasNext();
    }

    @Override
    public HashTableTapeElementInput next() {
        if (mCurrent == null) {
            throw new NoSuchElementException();
        }
        return mCurrent.next();
    }

    @Override
    public void reset() {
        mCurrent = null;
        mDiskDone = false;
        mDiskIterator.reset();
        mMemoryIterator.reset();
    }

    @Override
    public void close() {
        mCurrent = null;
        mDiskIterator.close();
        mMemoryIterator.close();
    }

    @Override
    public void dispose() {
        mCurrent = null;
        mDiskIterator.dispose();
        mMemoryIterator.dispose();
    }
}
