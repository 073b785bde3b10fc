/*
 * nextSegment reads each header from the file reader, and hasNext takes values through input 0 of
 * the multi-input iterator. mRemaining counts the values of the current key not yet taken. A
 * caller may stop early, and the next nextSegment still takes the remaining values before it reads
 * a header.
 */
package com.selrobex.memory.structure.impl.aggregator.iterator;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.structure.impl.hashtable.iterator.sort.HashTableMultiInputIterator;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * The keys of a spilled hash table's data file, read in order from the reader's position: each a
 * 16-byte header (hash code, partition hash code, value count), then its values. In uniqueness
 * mode a key gives its first value only; the others are skipped.
 */
public final class AggregatorDiskTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    private final FileReader mDiskDataBlocksReader;
    private final HashTableMultiInputIterator mDiskMultiInputIterator;
    /**
     * Values of the current key not yet taken; 0 between keys and after a reset.
     */
    private long mRemaining;

    public AggregatorDiskTapeIterator(FileReader theDiskDataBlocksReader, HashTableMultiInputIterator theDiskMultiInputIterator) {
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mDiskMultiInputIterator = theDiskMultiInputIterator;
    }

    @Override
    protected boolean nextSegment0() {
        try {
            // Skips what the caller left unread: for a key of 5 values with 2 taken, 3 are skipped
            // here, leaving the reader at the next header.
            while (mRemaining > 0) {
                mDiskMultiInputIterator.next(0);
                mRemaining--;
            }
            // A header needs 16 bytes, so an inactive reader or fewer bytes left ends the keys.
            if (!mDiskDataBlocksReader.isActive() || !mDiskDataBlocksReader.checkAvailable(2L * Long.BYTES)) {
                return false;
            }
            mHashCode = mDiskDataBlocksReader.readNextInt();
            mPartitionHashCode = mDiskDataBlocksReader.readNextInt();
            mRecordsCount = mDiskDataBlocksReader.readNextLong();
            mRemaining = mRecordsCount;
            mDiskMultiInputIterator.reset();
            return true;
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    protected boolean hasNext0() {
        // In uniqueness mode only the first value passes. With a count of 4, after one value
        // mRemaining is 3, below 4, so this returns false, and nextSegment later skips the other
        // 3.
        if (mRemaining <= 0 || (mUniquenessMode && mRemaining < mRecordsCount)) {
            return false;
        }
        // If the multi-input iterator runs out first, the key ends there and nothing is counted.
        if (!mDiskMultiInputIterator.next(0)) {
            return false;
        }
        mRemaining--;
        mTapeElementInput = mDiskMultiInputIterator.getInput(0);
        return true;
    }

    @Override
    protected HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    protected void reset0() {
        // Zeroing mRemaining means the next nextSegment skips no values and reads from wherever
        // the file reader then stands.
        mRemaining = 0;
        mDiskMultiInputIterator.reset();
    }

    @Override
    protected void close0() {
        reset0();
    }

    @Override
    protected void dispose0() {
        reset0();
        mDiskMultiInputIterator.dispose();
    }
}
