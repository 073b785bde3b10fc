/*
 * Feeds a merge one input read from two spill files: an index file of fixed-size entries and a
 * data file of values. reset chooses the range of index entries: the supplied partition's slice
 * taken from its header or, with no partition, every spilled entry from index position 0. Each
 * next reads one entry into the shared header, moves the data reader to that key's first value and
 * sets how many values are left. getDataInput and getNextDataInput then read those values one by
 * one, in file order. reset must run before next, because only reset sets the range.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DiskInput;
import com.selrobex.memory.util.Utilities;

import java.io.IOException;

/**
 * One input: the spilled keys of the partition the supplier holds (all spilled keys when it holds
 * none), in the order of the index file. The partition header holds where its entries start in the
 * index (long at 16) and how many there are (long at 24).
 */
public final class HashTableDiskInputIterator implements ConventionalHashTableMultiInputIterator {

    /**
     * An index entry holds the element address (8 bytes), hash code (4), partition hash code (4)
     * and value count (8).
     */
    private static final int ENTRY_SIZE = 24;

    private final PartitionsArea mPartitionsArea;
    private final ObjectSupplier<MemoryBlock> mPartitionSupplier;
    private final FileReader mIndexReader;
    private final FileReader mDataReader;
    private final HashTableSlotByteReader mHeader;
    private final DiskInput mDiskElement;
    private final DefaultHashTableTapeElementInput mElement = new DefaultHashTableTapeElementInput();
    private long mIndexStart;
    private long mEntriesCount;
    /**
     * Index of the current entry: -1 before the first next, and equal to mEntriesCount once the
     * range is used up.
     */
    private long mEntry;
    /**
     * Values of the current key not yet read from the data file.
     */
    private long mRemaining;
    /**
     * Whether the current key's first value has been read, so getDataInput reads it only once per
     * key.
     */
    private boolean mFirstRead;

    public HashTableDiskInputIterator(MemoryContext theMemoryContext, PartitionsArea thePartitionsArea, MemoryBlockChainFactory theMemoryBlockChainFactory,
                                      ObjectSupplier<MemoryBlock> thePartitionSupplier, FileReader theIndexReader, FileReader theDataReader) {
        mPartitionsArea = thePartitionsArea;
        mPartitionSupplier = thePartitionSupplier;
        mIndexReader = theIndexReader;
        mDataReader = theDataReader;
        mHeader = new HashTableSlotByteReader(theMemoryContext.isUseBigEndian(), ENTRY_SIZE);
        mDiskElement = new DiskInput(theMemoryContext);
        mElement.setDelegate(mDiskElement);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public void reset() {
        final MemoryBlock aPartition = mPartitionSupplier.get();
        // An inactive index reader gives an empty input.
        if (!mIndexReader.isActive()) {
            mEntriesCount = 0;
        } else if (aPartition != null) {
            mIndexStart = aPartition.getHeader().getLong(16L);
            mEntriesCount = aPartition.getHeader().getLong(24L);
        } else {
            mIndexStart = 0;
            mEntriesCount = mPartitionsArea.get().getTotalSpilledElementsCount();
        }
        mEntry = -1;
        mRemaining = 0;
    }

    @Override
    public boolean next(int theInputId) {
        // Once the range is used up, mEntry is pinned at the count so repeated calls keep
        // returning false.
        if (mEntry + 1 >= mEntriesCount) {
            mEntry = mEntriesCount;
            return false;
        }
        mEntry++;
        try {
            // For example, entry 2 of a range starting at 96 is read at 96 + 2 * 24 = 144.
            mIndexReader.setPosition(mIndexStart + mEntry * ENTRY_SIZE);
            final long aAddress = mIndexReader.readLong();
            final int aHashCode = mIndexReader.readInt();
            final int aPartitionHashCode = mIndexReader.readInt();
            final long aCount = mIndexReader.readLong();
            mHeader.setSlot(aAddress, aHashCode, aPartitionHashCode, aCount);
            // The first two longs at the entry's address are skipped, so the data reader stands at
            // the key's first value.
            mDataReader.setPosition(aAddress + 2L * Long.BYTES);
            mRemaining = aCount;
            mFirstRead = false;
            return true;
        } catch (IOException theE) {
            // The IOException is passed on unchecked, because next cannot declare it.
            throw Utilities.rethrow(theE);
        }
    }

    @Override
    public HashTableTapeElementInput getInput(int theInputId) {
        return mHeader;
    }

    @Override
    public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
        return mHeader;
    }

    private void readElement() {
        try {
            // Each read moves the data reader past one value, so values must be taken in order,
            // and only while mRemaining is positive.
            mDiskElement.init(mDataReader, null);
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
        mRemaining--;
    }

    @Override
    public HashTableTapeElementInput getDataInput(int theInputId) {
        if (!mFirstRead) {
            mFirstRead = true;
            readElement();
        }
        // Rewinding the element lets the first value be read again when getDataInput is called
        // more than once for the same key.
        mDiskElement.reset();
        return mElement;
    }

    @Override
    public boolean hasNextDataInput() {
        return mRemaining > 0;
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        readElement();
        return mElement;
    }

    @Override
    public void dispose() {
        // With zero entries, next returns false until reset reads the range again.
        mEntriesCount = 0;
    }
}
