/*
 * Reads back from spilled data every record stored under the key of the current hash table
 * context. A binary search over a disk index finds the first matching slot. Each slot is a 24-byte
 * index entry holding a segment position and a record count. Following slots are visited while the
 * searcher still reports them equal to the context. The first record comes through the searcher's
 * own input and later ones through spilling inputs over the data reader. A change of context drops
 * all this state and searches again.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.impl.array.sorted.index.BinaryIndex;
import com.selrobex.memory.structure.impl.array.sorted.index.DiskIndex;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.TapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.search.ConventionalHashTableBinarySearcher;
import com.selrobex.memory.structure.search.HashTableDiskBinarySearcher;
import com.selrobex.memory.util.SpillingUtil;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

public final class DiskTapeIterator extends BaseConventionalHashTableTapeIterator<TapeElementInput> {

    private final BinaryIndex mDiskIndex;
    private final FileReader mDataSpaceReader;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    private final TapeElementInputFactory mTapeElementInputFactory;
    private final ConventionalHashTableBinarySearcher mSearcher;

    /**
     * Slot being read; checkNextSlot advances it one step at a time from the slot the search
     * found.
     */
    private long mSlotNumber;
    /**
     * Keeps lookUp to one search per key; it is cleared by resetSearcher, close0 and when the
     * matching slots run out, so a further hasNext0 call searches anew.
     */
    private boolean isLookedUp;
    /**
     * Record count of the current slot as read from the index; mRecordsCounter below holds how
     * many remain, and reset0 refills it from this value.
     */
    private long mRecordsCount;
    private long mRecordsCounter;
    private long mSegmentPosition;

    public DiskTapeIterator(FileReader theDataReader,
                            FileReader theIndexReader,
                            PartitionsArea thePartitionsArea,
                            ByteReader theMemoryIndex,
                            Supplier<MemoryBlockChain> theDataMemoryBlockChainHolder,
                            ConventionalHashTableContext theHashTableContext,
                            MemoryContext theMemoryContext,
                            MemoryBlockChainFactory theMemoryBlockChainFactory,
                            Comparator theComparator) {
        super(thePartitionsArea, thePartitionsArea.getOverFlowPartitionsArea(), theHashTableContext);

        Preconditions.checkNotNull(theComparator);

        mDataSpaceReader = theDataReader;
        mDiskIndex = new DiskIndex(theIndexReader, thePartitionsArea, theDataMemoryBlockChainHolder);
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainHolder;
        mSearcher = new HashTableDiskBinarySearcher(theMemoryContext,
                                                    theDataReader,
                                                    theMemoryIndex,
                                                    theDataMemoryBlockChainHolder,
                                                    theMemoryBlockChainFactory,
                                                    theComparator);
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext,
                                                                      theMemoryBlockChainFactory);

        mSearcher.init(mDiskIndex);
    }

    @Override
    public boolean hasNext0() {
        // A new key invalidates the slot, counters and input, so the lookup below runs again.
        if (contextChanged()) {
            close0();
        }
        if (lookUp()) {
            return true;
        }
        if (!checkRecordsCounter()) {
            return false;
        }

        // With no input bound, a spilling input is opened 16 bytes past the segment position;
        // otherwise the previous element is finished and the next one is read from where the data
        // reader now stands.
        if (mTapeElementInput == null) {
            mTapeElementInput = mTapeElementInputFactory.createSpillingInput(mDataSpaceReader,
                                                                             mSegmentPosition + 16L);
        }
        else {
            mTapeElementInput.finish();
            mTapeElementInput = mTapeElementInputFactory.createSpillingInput(mDataSpaceReader);
        }

        return true;
    }

    @Override
    public void reset0() {
        // Restarts only the count of the current slot; slot number and lookup state are kept.
        mRecordsCounter = mRecordsCount;

        mTapeElementInputFactory.reset();
    }

    @Override
    protected void close0() {
        // Clears everything tied to the last key so the next hasNext0 searches again.
        mRecordsCount = 0L;
        mRecordsCounter = 0L;
        mTapeElementInput = null;

        mTapeElementInputFactory.reset();

        resetSearcher();
    }

    @Override
    public void dispose0() {
        super.dispose0();

        closeResources();
        resetSearcher();

        mTapeElementInput = null;

        mSearcher.dispose();

        mTapeElementInputFactory.dispose();
    }

    public void openResources() {
        // Lookup state is cleared first, so iteration after reopening begins with a fresh search.
        resetSearcher();
        mDiskIndex.open();
        SpillingUtil.openDiskReader(mDataSpaceReader, mDataMemoryBlockChainSupplier.get());
    }

    public void closeResources() {
        AutoCloser.close(this::reset,
                         this::resetSearcher,
                         mDiskIndex,
                         mDataSpaceReader);
    }

    private boolean lookUp() {
        if (isLookedUp) {
            return false;
        }

        // With no slots the lookup stays pending and is tried again on the next call.
        if (partitionIndexSlotCount() > 0L) {
            search();
            isLookedUp = true;

            if (checkRecordsCounter()) {
                //### if we can't set the position than we have a real problem.
                try {
                    // The searcher's input is rewound so the first record is read from its start.
                    mTapeElementInput.setPosition(0L);
                }
                catch (IOException theE) {
                    throw Utilities.rethrow(theE);
                }
                return true;
            }
        }
        return false;
    }

    private boolean checkRecordsCounter() {
        // Example: a matching slot with 3 records leaves the counter at 3 after initSegment; the
        // lookup takes one (2 left), the next two calls leave 1 and 0, and the fourth call moves
        // to the next matching slot or ends with false.
        if (mRecordsCounter > 0L || checkNextSlot()) {
            mRecordsCounter--;
        }
        else {
            isLookedUp = false;
            return false;
        }

        return true;
    }

    public void resetSearcher() {
        isLookedUp = false;
        mTapeElementInput = null;
    }

    @SuppressWarnings("Duplicates")
    private void initSegment(long theSlotNumber) {
        try {
            long aIndexPosition = getSlotPosition(theSlotNumber);

            mDiskIndex.getSource().setPosition(aIndexPosition);

            //### long (8 bytes) slot position in data block
            mSegmentPosition = mDiskIndex.getSource().readLong();
            //### skip the next 8 bytes to reach the records count
            mDiskIndex.getSource().setPosition(aIndexPosition + 16L);
            mRecordsCount = mDiskIndex.getSource().readLong();
            mRecordsCounter = mRecordsCount;
            mTapeElementInput = mSearcher.getActualTapeElementInput();
        }
        catch (IOException theIOException) {
            throw Utilities.rethrow(theIOException);
        }
    }

    private boolean checkNextSlot() {
        if (mSlotNumber >= partitionIndexSlotCount() - 1L) {
            return false;
        }

        mSlotNumber++;

        // Only the run of slots right after the found one that still equals the context is
        // visited; the first unequal slot ends the key.
        if (mSearcher.equal(mHashTableContext, mSlotNumber)) {
            initSegment(mSlotNumber);
            return true;
        }

        return false;
    }

    @SuppressWarnings("Duplicates")
    private long partitionIndexSlotCount() {
        if (mHashTableContext.getPartition() != null) {
            // For a partition the slot count is the long at offset 24 of its header; without one
            // the spilled element count of the whole partitions area is used.
            return mHashTableContext.getPartition().getHeader().getLong(24L);
        }

        return mPartitionsArea.get().getTotalSpilledElementsCount();
    }

    private void search() {
        long aSlotNumber = mSearcher.search(mHashTableContext, partitionIndexSlotCount());

        // A negative result means no slot holds the key, so both counters are zeroed.
        if (aSlotNumber < 0L) {
            mRecordsCount = mRecordsCounter = 0L;
            return;
        }

        mSlotNumber = aSlotNumber;
        initSegment(aSlotNumber);
    }

    private long getSlotPosition(long theSlotNumber) {
        // Example: with an index base of 1000, slot 3 starts at 1072; its segment position is read
        // there and its record count at 1088.
        return getPartitionIndexPosition() + theSlotNumber * 24L;
    }

    private long getPartitionIndexPosition() {
        if (mHashTableContext.getPartition() != null) {
            return mHashTableContext.getPartition().getHeader().getLong(16L);
        }

        return 0L;
    }
}
