/*
 * Keeps a set of unique byte keys that spills to disk once memory runs out, built on the shared
 * conventional hash table base with the tape switched to uniqueness mode. Inserts go through
 * putUnique after the tape's context is set up from the key reader. Lookups, and putIfAbsent on a
 * set that has already spilled, go through the spilling-supported table. That table must be opened
 * (started) before it is read and closed (stopped) before more data is spilled. Between steps the
 * open addressing table's payload holds a hash code cell address, with -1 meaning none is pending.
 */
package com.selrobex.memory.structure.impl.hashtable;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.factory.CollectionFactory;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.HashSet;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.TapeIterator;
import com.selrobex.memory.structure.impl.hashtable.spilling.ConventionalSpillingSupportedHashSet;
import com.selrobex.memory.structure.impl.hashtable.spilling.impl.SpillingSupportedHashSetImpl;
import com.selrobex.memory.structure.impl.tape.addressing.hashtape.ConventionalMemoryHashTape;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * A auto spill unique HashSet.
 */
public final class DefaultHashSet extends BaseConventionalHashTable<HashSet, ConventionalSpillingSupportedHashSet> implements HashSet {
    public DefaultHashSet(int theSpillingBufferSize,
                   MemoryContext theMemoryContext,
                   Comparator mDefaultComparator,
                   int theEstimatedKeysCount,
                   OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, mDefaultComparator, null, theEstimatedKeysCount, theOperationTracker);
    }

    public DefaultHashSet(int theSpillingBufferSize, MemoryContext theMemoryContext, Comparator theDefaultComparator,
                   OperationTracker theOperationTracker) {
        this(theSpillingBufferSize, theMemoryContext, theDefaultComparator, null, Utilities.DUMMY_INDEX, theOperationTracker);
    }

    DefaultHashSet(int theSpillingBufferSize,
                   MemoryContext theMemoryContext,
                   Comparator mDefaultComparator,
                   CollectionFactory<HashSet> theCollectionFactory,
                   int theEstimatedKeysCount,
                   OperationTracker theOperationTracker) {
        super(theSpillingBufferSize, theMemoryContext, mDefaultComparator, theCollectionFactory,
                theEstimatedKeysCount, theOperationTracker);

        // Uniqueness mode is set once here, after the base constructor has built the tape.
        mMemoryHashTape.setUniquenessMode(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createHashSet() {
        super.create();
    }

    @Override
    protected void handleOpenAddressingPut(MemoryBlock theAddressBlock, long theSegmentDataAddress, int theHashCodeCellAddress) {
        // Open addressing puts only refresh the partition's hash code at the given cell; the
        // segment data address is not used here.
        super.updatePartitionHashCode(theAddressBlock, theHashCodeCellAddress);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(ByteReader theByteReader) throws IOException {
        // A put during iteration first restores the in-memory tables and makes the spilling table
        // active again before writing.
        if (mSpillingSupportHashTable.isIterating()) {
            mSpillingSupportHashTable.restoreMemoryTables();
            mSpillingSupportHashTable.setActive();
        }

        mMemoryHashTape.initContext(theByteReader);
        putUnique(theByteReader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean putIfAbsent(ByteReader theReader) throws IOException {
        // With nothing spilled yet, putUnique alone decides whether the key is new and its result
        // is returned as is, so no disk lookup is needed.
        if (mDataMemoryBlockChain.getTotalSpilledBytes() == 0) {
            mMemoryHashTape.initContext(theReader);
            return putUnique(theReader);
        }

        return putIfAbsent0(theReader);
    }

    @Override
    protected void writeDataAddressToAddressSpace(int theBlockIndex, int theOffset) throws IOException {
        ConventionalOpenAddressingTable<MemoryBlock> aOpenAddressingTable = mMemoryHashTape.getInitiatedOpenAddressingTable();
        long hashCodeCellAddress = aOpenAddressingTable.payload();
        // A payload of -1 means no hash code cell is pending, so the base class writes the address
        // instead.
        if (hashCodeCellAddress == -1) {
            super.writeDataAddressToAddressSpace(theBlockIndex, theOffset);
            return;
        }
        long aSegmentDataAddress = Utilities.calculateAddress(theBlockIndex, theOffset, blockSizeBitPosition());
        // The data address built from block index and offset goes into the pending cell with the
        // tape's current hash code. The payload is then set back to -1 so a later write does not
        // reuse this cell.
        aOpenAddressingTable.assign(hashCodeCellAddress, aSegmentDataAddress, mMemoryHashTape.getHashCode());
        handleOpenAddressingPut(mMemoryHashTape.getPartition(), aSegmentDataAddress, (int) hashCodeCellAddress);
        aOpenAddressingTable.setPayLoad(-1L);
    }


    @Override
    protected boolean isKeyUnique() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(ByteReader theKeyReader) {
        // aResult starts as true so that finishLookUp still gets a value when the lookup throws.
        boolean aResult = true;
        try {
            startLookUp();
            aResult = mSpillingSupportHashTable.contains(theKeyReader);
            return aResult;
        } finally {
            finishLookUp(aResult);
        }
    }

    @Override
    public TapeIterator<?> keys() {
        return mSpillingSupportHashTable.keys();
    }

    @Override
    protected HashSet getCollection() {
        return this;
    }

    @Override
    protected ConventionalSpillingSupportedHashSet createSpillingSupportHashTable(ConventionalMemoryHashTape theMemoryHashTape, OperationTracker theOperationTracker) {
        return new SpillingSupportedHashSetImpl(mSpillingBufferSize, mDiskDataBlocksWriter, mDiskDataBlocksReader,
                mAddressingSpaceDefaultFileWriter, mAddressingSpaceDefaultFileReader, mMemoryHashTape, mMemoryContext,
                mMemoryBlockChainFactory, theOperationTracker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        // Guarded by isOpened, so repeated start or stop calls do nothing.
        if (!mSpillingSupportHashTable.isOpened()) {
            super.start();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        if (mSpillingSupportHashTable.isOpened()) {
            super.stop();
        }
    }

    @SuppressWarnings("Duplicates")
    private boolean putIfAbsent0(ByteReader theReader) throws IOException {
        // The spilled data can only be searched once the spilling table is opened.
        if (!mSpillingSupportHashTable.isOpened()) {
            super.start();
        }

        if (contains(theReader)) {
            return false;
        }

        mMemoryHashTape.initContext(theReader);
        putUnique(theReader);

        return true;
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected void spillTapeToTheDisk() {
        // The spilling table is closed before the tape or a blob is written out; spillBlob does
        // the same through stop().
        if (mSpillingSupportHashTable.isOpened()) {
            super.stop();
        }

        super.spillTapeToTheDisk();
    }

    @SuppressWarnings("Duplicates")
    @Override
    protected void spillBlob(ByteReader theReader) throws IOException {
        if (mSpillingSupportHashTable.isOpened()) {
            stop();
        }

        super.spillBlob(theReader);
    }
}
