/*
 * Holds the current key's hash, partition hash and value count, which subclasses fill in
 * nextSegment0, and answers the getters from them. nextSegment calls forgetChecked before every
 * move and then delegates; the uniqueness flag is only stored here and read by subclasses.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.iterator.ConventionalSegmentedTapeIterator;

/**
 * Base of the segmented iterators: subclasses move to the next key and fill its hashes and value
 * count.
 */
public abstract class BaseAggregatorSegmentedTapeIterator extends BaseConventionalTapeIterator<HashTableTapeElementInput>
        implements ConventionalSegmentedTapeIterator {

    protected int mHashCode;
    protected int mPartitionHashCode;
    protected long mRecordsCount;
    /**
     * Read by subclasses; the memory iterator then gives only the first value of each key.
     */
    protected boolean mUniquenessMode;

    /**
     * @return false when there is no more key
     */
    protected abstract boolean nextSegment0();

    @Override
    public boolean nextSegment() {
        forgetChecked();
        return nextSegment0();
    }

    @Override
    public int getHashCode() {
        return mHashCode;
    }

    @Override
    public int getPartitionHashCode() {
        return mPartitionHashCode;
    }

    @Override
    public long getRecordsCount() {
        return mRecordsCount;
    }

    @Override
    public void setUniquenessMode(boolean theUniquenessMode) {
        mUniquenessMode = theUniquenessMode;
    }
}
