/*
 * Keeps a hash table's keys as slots in the data of one memory block. Each key starts at its hash
 * code masked to the table size, and nextProbe moves it on when slots collide. Free slots are all
 * 0xFF bytes. searchSlot and putIfAbsent return a slot's hash-code cell, positive for a free slot
 * and negated for a matching key, and assign fills a free cell found earlier. compactTable marks
 * the block, and restoreTable reads the first count slots and inserts each by its hash again.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

/**
 * The open-addressing table of a hash table of byte elements, filling the data of one memory
 * block: 16-byte slots (element address, hash code, partition hash code), a free slot having
 * element address -1. The block header keeps the used slot count (int at 36) and whether the table
 * was compacted (byte at 1). Keys are compared through the hash comparator.
 */
public final class DefaultOpenAddressingTable extends BaseOpenAddressingTable<MemoryBlock> implements ConventionalOpenAddressingTable<MemoryBlock> {

    private static final int SLOT_SIZE = 16;
    private static final long SLOTS_COUNT_OFFSET = 36L;
    private static final long COMPACTED_OFFSET = 1L;
    private static final long FREE = -1L;

    private final HashComparator mHashComparator;
    /**
     * Three quarters of the capacity; for example, a capacity of 256 slots gives a threshold of
     * 192.
     */
    private final int mThreshold;
    /**
     * Only stored and returned here.
     */
    private long mPayload = -1L;
    /**
     * Written into every slot that putIfAbsent or assign fills, so it must be set for the
     * partition before keys are inserted.
     */
    private int mPartitionHashCode;

    public DefaultOpenAddressingTable(HashComparator theHashComparator, int theBlockSize) {
        // The capacity passed up is how many 16-byte slots fit in the block size.
        super(SLOT_SIZE, theBlockSize / SLOT_SIZE);
        mHashComparator = theHashComparator;
        mThreshold = getTableCapacity() * 3 / 4;
    }

    public HashComparator getHashComparator() {
        return mHashComparator;
    }

    /**
     * Sets the partition hash code that new keys are stored with.
     */
    public void setPartitionHashCode(int thePartitionHashCode) {
        mPartitionHashCode = thePartitionHashCode;
    }

    private long slotAddress(int theSlot) {
        return slotBase(mTableAddress, theSlot);
    }

    @Override
    public long getSegmentAddress(int theSlot) {
        return mMemoryAccessor.getLong(slotAddress(theSlot));
    }

    @Override
    public int getHashCode(int theSlot) {
        return mMemoryAccessor.getInt(slotAddress(theSlot) + Long.BYTES);
    }

    @Override
    public int getPartitionHashCode(int theSlot) {
        return mMemoryAccessor.getInt(slotAddress(theSlot) + Long.BYTES + Integer.BYTES);
    }

    private void write(long theSlotAddress, long theSegmentAddress, int theHashCode, int thePartitionHashCode) {
        mMemoryAccessor.putLong(theSlotAddress, theSegmentAddress);
        mMemoryAccessor.putInt(theSlotAddress + Long.BYTES, theHashCode);
        mMemoryAccessor.putInt(theSlotAddress + Long.BYTES + Integer.BYTES, thePartitionHashCode);
    }

    @Override
    public int getSlotsCount() {
        return mMemoryAccessor.getHeader().getInt(SLOTS_COUNT_OFFSET);
    }

    @Override
    protected void setSlotCount(int theSlotsCount) {
        mMemoryAccessor.getHeader().putInt(SLOTS_COUNT_OFFSET, theSlotsCount);
    }

    @Override
    protected void createTable(int theCapacity) {
        mTableAddress = 0;
        // Filling with 0xFF makes every slot's element address read as -1, the free mark.
        mMemoryAccessor.setMemory(0, (long) theCapacity * SLOT_SIZE, (byte) 0xFF);
        setSlotCount(0);
        // A fresh table is not marked compacted, so restoreTable leaves it alone.
        mMemoryAccessor.getHeader().putByte(COMPACTED_OFFSET, (byte) 0);
    }

    @Override
    protected boolean isSlotUsed(int theSlotNumber) {
        return getSegmentAddress(theSlotNumber) != FREE;
    }

    @Override
    public boolean checkExpansionThreshold() {
        // True while the used slot count is below the three-quarter threshold.
        return getSlotsCount() < mThreshold;
    }

    @Override
    public void compactTable() {
        super.compactTable();
        mMemoryAccessor.getHeader().putByte(COMPACTED_OFFSET, (byte) 1);
    }

    /**
     * Lays the used slots out by their hash codes again, if the table was compacted.
     */
    @Override
    public void restoreTable() {
        if (mMemoryAccessor.getHeader().getByte(COMPACTED_OFFSET) == 0) {
            return;
        }
        final int aCount = getSlotsCount();
        final long[] aSegments = new long[aCount];
        final int[] aHashes = new int[aCount];
        final int[] aPartitionHashes = new int[aCount];
        // Slots are copied out first, because createTable overwrites them.
        for (int i = 0; i < aCount; i++) {
            aSegments[i] = getSegmentAddress(i);
            aHashes[i] = getHashCode(i);
            aPartitionHashes[i] = getPartitionHashCode(i);
        }
        createTable(getTableCapacity());
        for (int i = 0; i < aCount; i++) {
            // Each key goes back to its home slot or the first free probe after it, so later
            // searches from its hash find it.
            int aSlot = Utilities.maskIntPowerOfTwoAsInt(aHashes[i], mask());
            while (isSlotUsed(aSlot)) {
                aSlot = nextProbe(aSlot);
            }
            write(slotAddress(aSlot), aSegments[i], aHashes[i], aPartitionHashes[i]);
        }
        // createTable set the count to zero, so it is restored after re-inserting.
        setSlotCount(aCount);
    }

    private static int cell(long theSlotAddress) {
        // The cell is the slot's hash-code field, 8 bytes past the slot's start; for example, a
        // slot at address 32 gives cell 40, so no slot at a non-negative address has cell 0.
        return (int) theSlotAddress + Long.BYTES;
    }

    @Override
    public int searchSlot(ByteReader theReader, int theHashCode) {
        checkTableInitiated();
        int aSlot = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        // At most capacity probes are made, so a table with no free slot and no match throws
        // instead of looping forever.
        for (int i = 0; i < getTableCapacity(); i++) {
            final long aSegment = getSegmentAddress(aSlot);
            if (aSegment == FREE) {
                return cell(slotAddress(aSlot));
            }
            // Hash codes are compared first, so the comparator runs only on keys whose hash codes
            // match.
            if (getHashCode(aSlot) == theHashCode) {
                // The reader is rewound before each compare and after it, so every compare and the
                // caller see it from its start.
                Utilities.resetByteReader(theReader);
                final boolean aEqual = mHashComparator.compare(aSegment, theReader) == 0;
                Utilities.resetByteReader(theReader);
                if (aEqual) {
                    return -cell(slotAddress(aSlot));
                }
            }
            aSlot = nextProbe(aSlot);
        }
        throw new IllegalStateException("The table is full");
    }

    @Override
    public int putIfAbsent(long theElementAddress, int theHashCode) {
        checkTableInitiated();
        int aSlot = Utilities.maskIntPowerOfTwoAsInt(theHashCode, mask());
        for (int i = 0; i < getTableCapacity(); i++) {
            final long aSegment = getSegmentAddress(aSlot);
            if (aSegment == FREE) {
                // The new key is stored with the current partition hash code and counted.
                write(slotAddress(aSlot), theElementAddress, theHashCode, mPartitionHashCode);
                setSlotCount(getSlotsCount() + 1);
                return cell(slotAddress(aSlot));
            }
            // Here both keys are element addresses, so the comparator compares two stored
            // elements.
            if (getHashCode(aSlot) == theHashCode && mHashComparator.compare(aSegment, theElementAddress) == 0) {
                return -cell(slotAddress(aSlot));
            }
            aSlot = nextProbe(aSlot);
        }
        throw new IllegalStateException("The table is full");
    }

    @Override
    public void assign(long theHashCodeCellAddress, long theSegmentAddress, int theHashCode) {
        // Takes a hash-code cell from an earlier search and fills the slot it belongs to; the
        // count grows by one, so the cell must be one that searchSlot reported free.
        write(ConventionalOpenAddressingTable.getSegmentCellAddress(theHashCodeCellAddress), theSegmentAddress, theHashCode, mPartitionHashCode);
        setSlotCount(getSlotsCount() + 1);
    }

    @Override
    public long payload() {
        return mPayload;
    }

    @Override
    public void setPayLoad(long thePayload) {
        mPayload = thePayload;
    }
}
