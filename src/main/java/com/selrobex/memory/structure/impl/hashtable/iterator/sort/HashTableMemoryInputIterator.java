/*
 * Exposes the in-memory keys of one partition to a merge, one input per block in the partition's
 * chain. reset walks from the supplied partition block along its overflow links, points one
 * reusable BlockInput at each block and records how many inputs are active. Each BlockInput reads
 * its block's slots by index, from 0 up to the used slot count; it takes the key's first value
 * address and hash codes from the slot and the value count from that first value. The shared
 * open-addressing table is pointed at each block only during reset, so that it can read that
 * block's slot count.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator.sort;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.ObjectSupplier;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.hashtable.openaddressing.DefaultOpenAddressingTable;
import com.selrobex.memory.structure.impl.hashtable.source.HashTableSlotByteReader;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.HashTableTapeElementInputFactory;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The keys a hash table holds in memory in the partition the supplier holds: one input per block
 * of the partition (the partition block and its overflow blocks), each block's slots compacted
 * and sorted before. A key's values follow the links of their tails unless the table's keys are
 * unique.
 */
public final class HashTableMemoryInputIterator implements ConventionalHashTableMultiInputIterator {

    private final int mSlotSize;
    private final ObjectSupplier<MemoryBlock> mPartitionSupplier;
    private final MemoryBlockAddressArea mOverFlowPartitionsArea;
    private final MemoryContext mMemoryContext;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    /**
     * Cast to the default table so its hash comparator can be reached; a table of any other type
     * fails here with ClassCastException.
     */
    private final DefaultOpenAddressingTable mOpenAddressingTable;
    private final MemoryBlockChainByteReaderWriter mData;
    /**
     * Grows to the largest number of blocks any partition has had; inputs beyond mActiveInputs
     * hold no block.
     */
    private final List<BlockInput> mInputs = new ArrayList<>();
    /**
     * The input whose getDataInput ran last; the follow-up value calls go to it.
     */
    private BlockInput mLastData;

    public HashTableMemoryInputIterator(int theSlotSize, int theSlotSizeBitPosition, ObjectSupplier<MemoryBlock> thePartitionSupplier,
                                        MemoryBlockAddressArea theOverFlowPartitionsArea, MemoryContext theMemoryContext,
                                        Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                        ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable) {
        mSlotSize = theSlotSize;
        mPartitionSupplier = thePartitionSupplier;
        mOverFlowPartitionsArea = theOverFlowPartitionsArea;
        mMemoryContext = theMemoryContext;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mOpenAddressingTable = (DefaultOpenAddressingTable) theOpenAddressingTable;
        mData = new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainSupplier, theMemoryContext);
    }

    private boolean isUnique() {
        // The comparator's uniqueness mode decides whether values carry links to further values.
        return mOpenAddressingTable.getHashComparator().getUniquenessMode();
    }

    /**
     * The blocks of the supplied partition become the inputs.
     */
    @Override
    public void reset() {
        mLastData = null;
        final List<MemoryBlock> aBlocks = new ArrayList<>();
        final MemoryBlock aPartition = mPartitionSupplier.get();
        if (aPartition != null) {
            aBlocks.add(aPartition);
            // A negative overflow index ends the chain; for example, a partition with two overflow
            // blocks gives three inputs.
            int aNext = aPartition.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            while (aNext >= 0) {
                final MemoryBlock aOverflow = mOverFlowPartitionsArea.getMemoryBlock(aNext);
                aBlocks.add(aOverflow);
                aNext = aOverflow.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            }
        }
        // Inputs are only added here, never removed, so each factory lives until dispose releases
        // it.
        while (mInputs.size() < aBlocks.size()) {
            mInputs.add(new BlockInput());
        }
        for (int i = 0; i < mInputs.size(); i++) {
            // Inputs beyond the current chain get a null block, so next on them returns false.
            mInputs.get(i).reset(i < aBlocks.size() ? aBlocks.get(i) : null);
        }
        // Read by getInputsCount; it is 0 before the first reset.
        mActiveInputs = aBlocks.size();
    }

    private int mActiveInputs;

    @Override
    public int getInputsCount() {
        return mActiveInputs;
    }

    @Override
    public boolean next(int theInputId) {
        // Only the list bounds are checked, so an id at or above mActiveInputs but still inside
        // the list returns false.
        return mInputs.get(theInputId).next();
    }

    @Override
    public HashTableTapeElementInput getInput(int theInputId) {
        return mInputs.get(theInputId).mHeader;
    }

    @Override
    public HashTableTapeElementInput createInput(int theInputId, HashTableTapeElementInputFactory theTapeElementInputFactory) {
        return getInput(theInputId);
    }

    @Override
    public HashTableTapeElementInput getDataInput(int theInputId) {
        mLastData = mInputs.get(theInputId);
        return mLastData.first();
    }

    @Override
    public boolean hasNextDataInput() {
        return mLastData != null && mLastData.hasNextValue();
    }

    @Override
    public HashTableTapeElementInput getNextDataInput() {
        return mLastData.nextValue();
    }

    @Override
    public void dispose() {
        for (BlockInput aInput : mInputs) {
            // After every factory is released the list is emptied, so a later reset builds new
            // inputs.
            aInput.mFactory.dispose();
        }
        mInputs.clear();
    }

    /**
     * The sorted slots of one block.
     */
    private final class BlockInput {
        /**
         * Header reused for every slot of this block, holding the segment address, hash code,
         * partition hash code and value count in 24 bytes.
         */
        final HashTableSlotByteReader mHeader = new HashTableSlotByteReader(mMemoryContext.isUseBigEndian(), 3 * Long.BYTES);
        final DefaultTapeElementInputFactory mFactory = new DefaultTapeElementInputFactory(mMemoryContext);
        final DefaultHashTableTapeElementInput mValue = new DefaultHashTableTapeElementInput();
        MemoryBlock mBlock;
        /**
         * Index of the current slot; -1 before the first next.
         */
        int mSlot;
        /**
         * Used slot count taken from the block header when reset ran; next reads slot indexes 0 to
         * this count minus 1, so the used slots must fill that range.
         */
        int mSlotsCount;
        /**
         * Address of the current key's first value, read from its slot.
         */
        long mSegment;
        /**
         * Address of the value after the one last handed out, or -1 when the key has no more.
         */
        long mNextValue;

        void reset(MemoryBlock theBlock) {
            mBlock = theBlock;
            mSlot = -1;
            mSlotsCount = 0;
            if (theBlock != null) {
                // The table is pointed at this block only to read its used slot count.
                mOpenAddressingTable.initOpenAddressing(theBlock);
                mSlotsCount = mOpenAddressingTable.getSlotsCount();
            }
        }

        private long slotAddress() {
            // For example, with a slot size of 16, slot 3 starts at byte 48 of the block.
            return (long) mSlot * mSlotSize;
        }

        boolean next() {
            if (mBlock == null || mSlot + 1 >= mSlotsCount) {
                return false;
            }
            mSlot++;
            // A slot holds the first value's address as a long, then the hash code and partition
            // hash code as ints.
            mSegment = mBlock.getLong(slotAddress());
            final int aHashCode = mBlock.getInt(slotAddress() + Long.BYTES);
            final int aPartitionHashCode = mBlock.getInt(slotAddress() + Long.BYTES + Integer.BYTES);
            // The value count is read from the key's first value, which also binds mValue to that
            // value.
            mHeader.setSlot(mSegment, aHashCode, aPartitionHashCode, value(mSegment).getSegmentElementsCount());
            return true;
        }

        private DefaultHashTableTapeElementInput value(long theAddress) {
            // The same mValue is rebound on every call, so an input returned earlier now reads the
            // newly bound value.
            mValue.setDelegate(mFactory.createMemoryInput(mDataMemoryBlockChainSupplier.get(),
                                                          Utilities.getOffset(theAddress, mMemoryContext.getBlockSizeMask()),
                                                          Utilities.getIndex(theAddress, mMemoryContext.getBlockSizeBitPosition())));
            mValue.setUniquenessMode(isUnique());
            return mValue;
        }

        /**
         * @return the address of the next value after the one at theAddress, -1 for none
         */
        private long nextOf(long theAddress) {
            if (isUnique()) {
                return -1L;
            }
            // Same layout as a value's length, head flag and tail: the flag is the last byte, and
            // the link starts where the tail starts, whose size depends on the flag.
            mData.setPosition(theAddress);
            final long aLength = mData.readLong();
            mData.setPosition(theAddress + Long.BYTES + aLength - 1);
            final boolean aHead = mData.readByte() == 1;
            mData.setPosition(theAddress + Long.BYTES + aLength
                              - (aHead ? DefaultHashTableTapeElementInput.HEAD_TAIL_SIZE : DefaultHashTableTapeElementInput.VALUE_TAIL_SIZE));
            return mData.readLong();
        }

        HashTableTapeElementInput first() {
            // The link is read before the value is bound, so hasNextValue already answers for the
            // value being returned.
            mNextValue = nextOf(mSegment);
            return value(mSegment);
        }

        boolean hasNextValue() {
            return mNextValue >= 0;
        }

        HashTableTapeElementInput nextValue() {
            final long aAddress = mNextValue;
            // The link of this value is read before it is handed out, moving the chain one step
            // along.
            mNextValue = nextOf(aAddress);
            return value(aAddress);
        }
    }
}
