/*
 * Walks a sorted array's address slots one by one. For each slot it exposes the element as a
 * memory input over the data chain, together with the long stored in the slot. next fetches the
 * data chain from the supplier each time, so the chain and element count are those of that moment.
 * The long comes straight from the slot, so no element bytes are read to get it. There is one
 * input, and theInputId is ignored.
 */
package com.selrobex.memory.structure.sort.iterator.impl.longiterator;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.iterator.ConventionalLongOptimizedMultiInputIterator;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * One input: the elements a sorted array holds in memory, in the order of its 16-byte address
 * slots (data block index, data block offset, the long the element is sorted by).
 */
public final class ConventionalLongOptimizedInputIterator implements ConventionalLongOptimizedMultiInputIterator {

    /**
     * Slot layout as read here: two ints at bytes 0 and 4, and the long at byte 8.
     */
    private static final int SLOT_SIZE = 16;

    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    private final MemoryBlockAddressArea mTapeArea;
    private final MemoryContext mMemoryContext;
    private final DefaultTapeElementInputFactory mTapeElementInputFactory;
    /**
     * Starts at -1 before the first next, so the first call moves to slot 0. reset returns here.
     */
    private long mSlot = -1;
    private long mLong;
    private TapeElementInput mInput;

    public ConventionalLongOptimizedInputIterator(Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, MemoryBlockAddressArea theTapeArea,
                                                  MemoryContext theMemoryContext) {
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mTapeArea = theTapeArea;
        mMemoryContext = theMemoryContext;
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    @Override
    public int getInputsCount() {
        return 1;
    }

    @Override
    public boolean next(int theInputId) {
        final MemoryBlockChain aDataChain = mDataMemoryBlockChainSupplier.get();
        if (mSlot + 1 >= aDataChain.getMemoryElementsCount()) {
            // Parked at the count with no input, so later calls keep returning false and getInput
            // returns null until reset or until the chain grows.
            mSlot = aDataChain.getMemoryElementsCount();
            mInput = null;
            return false;
        }
        mSlot++;
        // Example: slot 5 starts at byte 80 of the tape area. The reads below assume the whole
        // slot lies in the block found for its start.
        final long aAddress = mSlot * SLOT_SIZE;
        final MemoryBlock aSlotBlock = mTapeArea.get().get(Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition()));
        final int aOffset = Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask());
        mLong = aSlotBlock.getLong(aOffset + Long.BYTES);
        // The int at slot byte 4 is passed before the int at byte 0.
        mInput = mTapeElementInputFactory.createMemoryInput(aDataChain, aSlotBlock.getInt(aOffset + Integer.BYTES), aSlotBlock.getInt(aOffset));
        return true;
    }

    @Override
    public TapeElementInput getInput(int theInputId) {
        return mInput;
    }

    @Override
    public long getLong(int theInputId) {
        return mLong;
    }

    /**
     * The long is taken from the slots, where it was stored when the element was added.
     */
    @Override
    public void setComparableLongOffset(long theOffset) {
    }

    @Override
    public void reset() {
        // mLong is left as it is, so getLong still returns the last value read.
        mSlot = -1;
        mInput = null;
    }

    @Override
    public void dispose() {
        reset();
        mTapeElementInputFactory.dispose();
    }
}
