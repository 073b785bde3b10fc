/*
 * Walks the values that a hash table keeps in memory for the key set in its context. On first use
 * after a reset, search probes the context's partition block and each overflow block it links to,
 * and queues the address of the key's first value in every block where the key is found. hasNext0
 * then takes the queued heads in turn and, unless keys are unique, follows each value's tail link
 * until it reads -1. The single mValue input is rebound for every value, so an input returned
 * earlier is changed by the next hasNext0.
 */
package com.selrobex.memory.structure.impl.hashtable.iterator;

import com.selrobex.memory.accessor.MemoryBlockChainByteReaderWriter;
import com.selrobex.memory.memoryblock.MemoryBlock;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.structure.impl.aggregator.accessor.MemoryBlockChainByteReaderWriterImpl;
import com.selrobex.memory.structure.impl.hashtable.PartitionsArea;
import com.selrobex.memory.structure.impl.hashtable.comparator.HashComparator;
import com.selrobex.memory.structure.impl.hashtable.context.ConventionalHashTableContext;
import com.selrobex.memory.structure.impl.hashtable.input.DefaultHashTableTapeElementInput;
import com.selrobex.memory.structure.impl.tape.MemoryBlockAddressArea;
import com.selrobex.memory.structure.input.HashTableTapeElementInput;
import com.selrobex.memory.structure.input.impl.DefaultTapeElementInputFactory;
import com.selrobex.memory.structure.openaddressing.ConventionalOpenAddressingTable;
import com.selrobex.memory.util.Utilities;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * Iterates over the values a hash table holds in memory for the key in its context: the key's
 * slots in the blocks of its partition, then the values linked from each.
 */
public final class MemoryTapeIterator extends BaseConventionalHashTableTapeIterator<HashTableTapeElementInput> {

    private final HashComparator mHashComparator;
    private final ConventionalOpenAddressingTable<MemoryBlock> mOpenAddressingTable;
    private final Supplier<MemoryBlockChain> mDataMemoryBlockChainSupplier;
    private final MemoryContext mMemoryContext;
    private final boolean mUniqueness;
    private final MemoryBlockChainByteReaderWriter mData;
    private final DefaultTapeElementInputFactory mFactory;
    private final DefaultHashTableTapeElementInput mValue = new DefaultHashTableTapeElementInput();
    /**
     * First-value addresses, one per block that holds the key, in the order the blocks are
     * chained.
     */
    private final Deque<Long> mHeads = new ArrayDeque<>();
    /**
     * False until search has run for the current context; reset0 clears it so the next hasNext0
     * searches again.
     */
    private boolean mSearched;
    /**
     * Address of the next value in the current chain, or -1 when the chain is done and the next
     * head must be taken from mHeads.
     */
    private long mNext = -1L;

    public MemoryTapeIterator(PartitionsArea thePartitionsArea, MemoryBlockAddressArea theOverFlowPartitionsArea, HashComparator theHashComparator,
                              ConventionalOpenAddressingTable<MemoryBlock> theOpenAddressingTable, Supplier<MemoryBlockChain> theDataMemoryBlockChainSupplier,
                              ConventionalHashTableContext theHashTableContext, MemoryContext theMemoryContext, boolean theUniqueness) {
        super(thePartitionsArea, theOverFlowPartitionsArea, theHashTableContext);
        mHashComparator = theHashComparator;
        mOpenAddressingTable = theOpenAddressingTable;
        mDataMemoryBlockChainSupplier = theDataMemoryBlockChainSupplier;
        mMemoryContext = theMemoryContext;
        mUniqueness = theUniqueness;
        mData = new MemoryBlockChainByteReaderWriterImpl(theDataMemoryBlockChainSupplier, theMemoryContext);
        mFactory = new DefaultTapeElementInputFactory(theMemoryContext);
    }

    /**
     * Finds the key's slots in the partition block and its overflow blocks.
     */
    private void search() {
        mSearched = true;
        mHeads.clear();
        MemoryBlock aBlock = mHashTableContext.getPartition();
        // With no partition or no key reader there is nothing to search, so mHeads stays empty and
        // hasNext0 returns false.
        if (aBlock == null || mHashTableContext.getKeyReader() == null) {
            return;
        }
        while (aBlock != null) {
            // The one open-addressing table object is pointed at each block in turn, so after
            // search its state belongs to the last block.
            mOpenAddressingTable.initOpenAddressing(aBlock);
            if (mOpenAddressingTable.getSlotsCount() > 0) {
                final int aCell = mOpenAddressingTable.searchSlot(mHashTableContext.getKeyReader(), mHashTableContext.getHashCode());
                // A found key comes back as a non-positive cell; negating it gives the hash-code
                // cell, getSegmentCellAddress turns that into the slot's segment cell, and the
                // long stored there is the key's first value address.
                if (aCell <= 0) {
                    mHeads.add(aBlock.getLong(ConventionalOpenAddressingTable.getSegmentCellAddress(-aCell)));
                }
            }
            // A negative next-overflow index in the block header ends the chain.
            final int aNextBlock = aBlock.getHeader().getInt(PartitionsArea.NEXT_OVERFLOW_OFFSET);
            aBlock = aNextBlock < 0 ? null : mOverFlowPartitionsArea.getMemoryBlock(aNextBlock);
        }
    }

    /**
     * @return the address of the value after the one at theAddress, -1 for none
     */
    private long nextOf(long theAddress) {
        // With unique keys each key has one value, so no tail is read.
        if (mUniqueness) {
            return -1L;
        }
        mData.setPosition(theAddress);
        // A value starts with its length as a long, and its last byte tells whether it is its
        // key's head; heads and other values have tails of different sizes, and the link is the
        // long at the tail's start. For example, with length 40 at address A, the flag is at A+47
        // and the link at A+48 minus the tail size.
        final long aLength = mData.readLong();
        mData.setPosition(theAddress + Long.BYTES + aLength - 1);
        final boolean aHead = mData.readByte() == 1;
        mData.setPosition(theAddress + Long.BYTES + aLength
                          - (aHead ? DefaultHashTableTapeElementInput.HEAD_TAIL_SIZE : DefaultHashTableTapeElementInput.VALUE_TAIL_SIZE));
        return mData.readLong();
    }

    @Override
    protected boolean hasNext0() {
        // When the context has moved to another key, the old search and chain are dropped, so one
        // iterator can serve key after key.
        if (contextChanged()) {
            reset0();
        }
        if (!mSearched) {
            search();
        }
        if (mNext < 0) {
            if (mHeads.isEmpty()) {
                return false;
            }
            mNext = mHeads.poll();
        }
        final long aAddress = mNext;
        // The link is read before the value is handed out, so mNext already points past the value
        // when the caller reads it.
        mNext = nextOf(aAddress);
        // The memory context's block size mask and bit position split the address into an offset
        // and a block index within the data chain.
        mValue.setDelegate(mFactory.createMemoryInput(mDataMemoryBlockChainSupplier.get(),
                                                      Utilities.getOffset(aAddress, mMemoryContext.getBlockSizeMask()),
                                                      Utilities.getIndex(aAddress, mMemoryContext.getBlockSizeBitPosition())));
        mValue.setUniquenessMode(mUniqueness);
        mTapeElementInput = mValue;
        return true;
    }

    @Override
    protected void reset0() {
        mSearched = false;
        mNext = -1L;
        mHeads.clear();
    }

    @Override
    protected void close0() {
        // close keeps the factory, so after it the iterator can search again.
        reset0();
    }

    @Override
    protected void dispose0() {
        reset0();
        // The factory is released only here, after the search state is cleared.
        mFactory.dispose();
    }
}
