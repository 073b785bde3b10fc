/*
 * A set of non-zero longs kept directly in the data of one memory block, with the base class
 * supplying the slot addressing, the mask and the probe step. A value starts at its MurmurHash3
 * mix masked to the table and moves along the probe sequence until it meets a free slot or itself.
 * The used count sits in the block header, not in this object, so when the table is pointed at the
 * same block again it sees the same count.
 */
package com.selrobex.memory.structure.impl.hashtable.openaddressing;

import com.selrobex.memory.memoryblock.MemoryBlock;

/**
 * An open-addressing set of non-zero longs filling the data of one memory block: 8-byte slots,
 * 0 marking a free slot; the used slot count is kept in the block header's int at offset 36.
 */
public final class LongOpenAddressingTable extends BaseOpenAddressingTable<MemoryBlock> {

    /**
     * Header offset of the used slot count.
     */
    private static final long SLOTS_COUNT_OFFSET = 36L;

    /**
     * A table counts as full at three quarters of its slots.
     */
    private final int mThreshold;

    public LongOpenAddressingTable(int theBlockSize) {
        super(Long.BYTES, theBlockSize / Long.BYTES);
        // Integer arithmetic rounds down: a capacity of 512 gives 384, and a capacity of 10 gives
        // 7.
        mThreshold = getTableCapacity() * 3 / 4;
    }

    /**
     * The hash of a value, the finalizer of MurmurHash3, so close values spread over the table.
     */
    public static long mix(long theValue) {
        long aHash = theValue;
        aHash ^= aHash >>> 33;
        aHash *= 0xff51afd7ed558ccdL;
        aHash ^= aHash >>> 33;
        aHash *= 0xc4ceb9fe1a85ec53L;
        aHash ^= aHash >>> 33;
        return aHash;
    }

    private long slotValue(int theSlot) {
        return mMemoryAccessor.getLong(slotBase(mTableAddress, theSlot));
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
        // The long product keeps the byte length from overflowing int for large capacities, and
        // zeroing marks every slot free.
        mMemoryAccessor.setMemory(0, (long) theCapacity * Long.BYTES, (byte) 0);
        setSlotCount(0);
    }

    @Override
    protected boolean isSlotUsed(int theSlotNumber) {
        return slotValue(theSlotNumber) != 0L;
    }

    @Override
    public boolean checkExpansionThreshold() {
        // True while the count is below the threshold; with a threshold of 384 it turns false once
        // 384 values are held.
        return getSlotsCount() < mThreshold;
    }

    /**
     * @return the slot holding theValue, or the free slot where it would go
     */
    private int probe(long theValue) {
        // The cast keeps the low 32 bits of the hash before masking, so the start slot always lies
        // within the mask.
        int aSlot = (int) mix(theValue) & mask();
        // The loop ends only at a free slot or at the value itself, so at least one free slot is
        // needed for it to end on an absent value.
        while (true) {
            final long aSlotValue = slotValue(aSlot);
            if (aSlotValue == 0L || aSlotValue == theValue) {
                return aSlot;
            }
            aSlot = nextProbe(aSlot);
        }
    }

    /**
     * Adds the value unless it is in the table; the table must not be full.
     *
     * @return true if it was added
     */
    public boolean putIfAbsent(long theValue) {
        checkTableInitiated();
        final int aSlot = probe(theValue);
        // A match means the value is already present; otherwise the slot is the free one where
        // probing stopped.
        if (slotValue(aSlot) == theValue) {
            return false;
        }
        mMemoryAccessor.putLong(slotBase(mTableAddress, aSlot), theValue);
        // The header count is the only count kept, and both the threshold check and contains read
        // it.
        setSlotCount(getSlotsCount() + 1);
        return true;
    }

    public boolean contains(long theValue) {
        // An empty table answers false without probing.
        return getSlotsCount() > 0 && slotValue(probe(theValue)) == theValue;
    }
}
