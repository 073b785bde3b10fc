/*
 * Walks the spilled addressing file of a hash table entry by entry, treating each entry as a
 * segment of one record. For each entry it seeks the spilled data file to the address the entry
 * holds and reads the two hash codes stored there. It then resets a multi-input iterator whose
 * first input supplies the element. Both readers are bound to the spilled files on the first
 * segment request and closed when the entries run out or on reset.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.impl.aggregator.iterator.BaseAggregatorSegmentedTapeIterator;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

public final class HashTableDiskTapeIterator extends BaseAggregatorSegmentedTapeIterator {

    /**
     * An addressing entry is 24 bytes; after its leading long the remaining 16 are skipped to
     * reach the next entry.
     */
    private static final int ADDRESS_MOVE_STEP = 16;

    private long mSegmentAddress;
    /**
     * Whether the readers are bound; reset0 clears it so the next nextSegment0 binds them again.
     */
    private boolean mActive;
    private final FileReader mDiskDataBlocksReader;
    private final PartitionsArea mPartitionsArea;
    private final FileReader mAddressingBlocksReader;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChain;
    private final ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> mDiskMultiInputIterator;

    public HashTableDiskTapeIterator(FileReader theDiskDataBlocksReader,
                                     FileReader theAddressingBlocksReader,
                                     Supplier<MemoryBlockChain> theDataMemoryBlockChain,
                                     PartitionsArea thePartitionsArea,
                                     ConventionalMultiInputIterator<HashTableTapeElementInput, HashTableTapeElementInputFactory> theDiskMultiInputIterator) {
        mPartitionsArea = thePartitionsArea;
        mDataMemoryBlockChain = theDataMemoryBlockChain;
        mDiskDataBlocksReader = theDiskDataBlocksReader;
        mAddressingBlocksReader = theAddressingBlocksReader;
        mDiskMultiInputIterator = theDiskMultiInputIterator;
    }

    @Override
    public boolean nextSegment0() {
        if (!mActive) {
            // Without a spilled data file or addressing file nothing is on disk, and no segment is
            // returned.
            if (mDataMemoryBlockChain.get().getSpilledFile() == null ||
                mPartitionsArea.get().getSpilledFile() == null) {
                return false;
            }
            activate();
            mActive = true;
        }

        // Fewer than 24 bytes left means no full entry remains, so the readers are closed and
        // iteration ends.
        if (!mAddressingBlocksReader.checkAvailable(Long.BYTES * 3)) {
            closeReaders();

            return false;
        }

        try {
            mSegmentAddress = mAddressingBlocksReader.readLong();
            mAddressingBlocksReader.moveForward(ADDRESS_MOVE_STEP);

            mDiskDataBlocksReader.setPosition(mSegmentAddress);

            mHashCode = mDiskDataBlocksReader.readNextInt();
            mPartitionHashCode = mDiskDataBlocksReader.readNextInt();

            //### skip the 8-byte field that follows the hash codes
            mDiskDataBlocksReader.readNextLong();
            mRecordsCount = 1L;

            // The multi-input iterator starts afresh for each segment before hasNext0 asks it for
            // a record.
            mDiskMultiInputIterator.reset();

            return true;
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public boolean hasNext0() {
        // The address is set to -1 after the first call, so each segment yields at most one
        // element and later calls return false until nextSegment0 reads a new address.
        if (mSegmentAddress != -1L && mDiskMultiInputIterator.next(0)) {
            mTapeElementInput = mDiskMultiInputIterator.getInput(0);

            mSegmentAddress = -1L;

            return true;
        }

        mSegmentAddress = -1L;

        return false;
    }

    @Override
    public HashTableTapeElementInput next0() {
        return mTapeElementInput;
    }

    @Override
    public void reset0() {
        closeReaders();
        mActive = false;
        mSegmentAddress = -1L;
    }

    @Override
    protected void close0() {
        reset0();
    }

    @Override
    public void dispose0() {
        closeReaders();
        mDiskMultiInputIterator.dispose();
    }

    private void activate() {
        try {
            mDiskDataBlocksReader.setInput(mDataMemoryBlockChain.get().getSpilledFile());
            mAddressingBlocksReader.setInput(mPartitionsArea.get().getSpilledFile());
        }
        catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    private void closeReaders() {
        AutoCloser.close(mDiskDataBlocksReader, mAddressingBlocksReader);
    }
}
