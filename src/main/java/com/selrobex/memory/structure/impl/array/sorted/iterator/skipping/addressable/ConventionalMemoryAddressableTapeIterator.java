package com.selrobex.memory.structure.impl.array.sorted.iterator.skipping.addressable;

import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.BaseConventionalTapeIterator;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.iterator.ConventionalAddressableTapeIterator;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Reads the elements of a sorted array held in memory: the address is that of a slot of the
 * address area, whose first two ints are the element's data block index and offset.
 */
public final class ConventionalMemoryAddressableTapeIterator extends BaseConventionalTapeIterator<TapeElementInput>
        implements ConventionalAddressableTapeIterator<TapeElementInput> {

    private final MemoryContext mMemoryContext;
    private final MemoryBlockAddressArea mTapeArea;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    private final DefaultTapeElementInputFactory mTapeElementInputFactory;
    private final int mSlotSize;
    private long mAddress;

    public ConventionalMemoryAddressableTapeIterator(MemoryContext theMemoryContext, MemoryBlockAddressArea theTapeArea,
                                                     Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier, int theSlotSize,
                                                     int theSlotSizeBitPosition) {
        mMemoryContext = theMemoryContext;
        mTapeArea = theTapeArea;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mSlotSize = theSlotSize;
        mTapeElementInputFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    @Override
    public void gotoAddress(long theAddress) {
        mAddress = theAddress;
    }

    @Override
    protected boolean hasNext0() {
        final long aEnd = mDataMemoryBlockChainSupplier.get().getMemoryElementsCount() * mSlotSize;
        return mAddress >= 0 && mAddress < aEnd;
    }

    @Override
    protected TapeElementInput next0() {
        final MemoryBlock aSlotBlock = mTapeArea.get().get(Utilities.getIndex(mAddress, mMemoryContext.getBlockSizeBitPosition()));
        final int aOffset = Utilities.getOffset(mAddress, mMemoryContext.getBlockSizeMask());
        final int aDataBlockIndex = aSlotBlock.getInt(aOffset);
        final int aDataBlockOffset = aSlotBlock.getInt(aOffset + Integer.BYTES);
        mAddress += mSlotSize;
        return mTapeElementInputFactory.createMemoryInput(mDataMemoryBlockChainSupplier.get(), aDataBlockOffset, aDataBlockIndex);
    }

    @Override
    protected void reset0() {
        mAddress = 0;
    }

    @Override
    protected void close0() {
        mAddress = -1;
    }

    @Override
    protected void dispose0() {
        mAddress = -1;
        mTapeElementInputFactory.dispose();
    }
}
