/*
 * Orders 16-byte slots by the long at byte 8. The slot's first two ints locate the element: its
 * block index at byte 0 and its offset within the block at byte 4. readCurrent copies the pivot's
 * long and location into fields, and compare checks a slot's long against the saved one. Only on a
 * tie, and only with an inlined comparator, does it read both elements from the data chain and
 * compare them. A comparator that throws UnsupportedOperationException for elements is not asked
 * about elements again, and dispose frees the element inputs.
 */
package com.selrobex.memory.structure.sort.sorters.quick;

import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryBlockChainFactory;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.sort.LongComparator;
import com.selrobex.memory.structure.sort.SortOrder;
import com.selrobex.memory.util.Utilities;

import java.util.function.Supplier;

/**
 * Sorts 16-byte index slots (the element's place: data block index and offset, then at offset 8 the long it is sorted
 * by) by that long; an inlined comparator orders the elements of equal longs by comparing the elements themselves.
 *
 * @param <S> the source type
 */
public abstract class ConventionalLongOptimizedBaseSorter<S> extends BasePower2SlotSorter<S> {

    private static final int SLOT_SIZE = 16;
    /**
     * The base-2 logarithm of SLOT_SIZE: 1 << 4 is 16.
     */
    private static final int SLOT_BIT_POSITION = 4;

    protected final MemoryContext mMemoryContext;
    protected final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    protected final MemoryBlockChainFactory mMemoryBlockChainFactory;
    private final LongComparator mComparator;
    private long mPivot;
    private int mPivotBlockIndex;
    private int mPivotBlockOffset;

    /**
     * Inputs over the compared element and the pivot element (each factory hands out one input), made at the first tie
     */
    private DefaultTapeElementInputFactory mElementInputs;
    private DefaultTapeElementInputFactory mPivotInputs;

    /**
     * Cleared once the comparator turns out to compare raw longs only (its element comparison is unsupported)
     */
    private boolean mComparesElements = true;

    protected ConventionalLongOptimizedBaseSorter(MemoryContext theMemoryContext, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                                                  MemoryBlockChainFactory theMemoryBlockChainFactory, SortOrder theOrder, LongComparator theComparator) {
        super(SLOT_SIZE, SLOT_BIT_POSITION, theOrder);
        mMemoryContext = theMemoryContext;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mMemoryBlockChainFactory = theMemoryBlockChainFactory;
        mComparator = Utilities.getComparator(theComparator);
    }

    /**
     * Reads the sort key, the long in the second half of the slot.
     */
    private long valueOf(long theIndex) {
        return mSourceAccessor.readLong(addressOfIndex(theIndex) + Long.BYTES);
    }

    @Override
    protected void readCurrent(long theIndex) {
        // Kept as copies, so later swaps that move the pivot's slot leave the pivot unchanged.
        mPivot = valueOf(theIndex);
        mPivotBlockIndex = mSourceAccessor.readInt(addressOfIndex(theIndex));
        mPivotBlockOffset = mSourceAccessor.readInt(addressOfIndex(theIndex) + Integer.BYTES);
    }

    @Override
    protected int compare(long theIndex) {
        final int aResult = mComparator.compare(valueOf(theIndex), mPivot);
        // A non-zero long comparison decides at once; a tie stays 0 when the comparator is not
        // inlined or has already refused element comparison.
        if (aResult != 0 || !mComparator.isInlined() || !mComparesElements) {
            return aResult;
        }
        // Created lazily, so a sort that never ties under an inlined comparator never creates
        // them.
        if (mElementInputs == null) {
            mElementInputs = new DefaultTapeElementInputFactory(mMemoryContext);
            mPivotInputs = new DefaultTapeElementInputFactory(mMemoryContext);
        }
        final MemoryBlockChain aData = mDataMemoryBlockChainSupplier.get();
        try {
            // The input takes the offset before the block index, the reverse of the slot's layout;
            // the element and the pivot follow the same order.
            return mComparator.compare(mElementInputs.createMemoryInput(aData, mSourceAccessor.readInt(addressOfIndex(theIndex) + Integer.BYTES),
                                                                        mSourceAccessor.readInt(addressOfIndex(theIndex))),
                                       mPivotInputs.createMemoryInput(aData, mPivotBlockOffset, mPivotBlockIndex));
        }
        catch (UnsupportedOperationException e) {
            // Returns the tie (0) and turns off element comparison for every later call on this
            // sorter.
            mComparesElements = false;
            return aResult;
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        if (mElementInputs != null) {
            mElementInputs.dispose();
            mPivotInputs.dispose();
            // Set to null so that a second dispose does nothing and a later tie creates fresh
            // inputs.
            mElementInputs = null;
            mPivotInputs = null;
        }
    }
}
